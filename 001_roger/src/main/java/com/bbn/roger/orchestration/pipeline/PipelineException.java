/*
 * Checked exception whose message, in both constructors, starts with this class's fully qualified
 * name and a colon.
 */
package com.bbn.roger.orchestration.pipeline;

public class PipelineException extends Exception {

    private static final long serialVersionUID = -1718577220193215389L;

    private static String createMessage(String info) {
        return PipelineException.class.getName() + ": " + info;
    }

    public PipelineException(String string) {
        super(createMessage(string));
    }

    public PipelineException(String string, Exception e) {
        super(createMessage(string), e);
    }

}
