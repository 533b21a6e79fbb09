/*
 * Supplies the next pipeline segment to run for a given message.
 */
package com.bbn.roger.orchestration.pipeline;

import com.bbn.roger.message.Message;

public interface PipelineBuilder {

	public abstract PipelineSegment getNextSegment(Message message);

}
