package com.bbn.roger.message;

import java.util.Date;

/**
 * This class records the processing time for each pipeline stage
 *
 */
public class PluginExecutionAuditRecord {

    /**
     * Pipeline stage unique name
     */
    private final String pluginName;

    /**
     * The processing start time in milliseconds.
     * See {@link java.lang.System#currentTimeMillis()} and {@link java.util.Date#Date(long)} methods.
     */
    private final long processStartTime;

    /**
     * The processing end time in milliseconds.
     * See {@link java.lang.System#currentTimeMillis()} and {@link java.util.Date#Date(long)} methods.
     */
    private long processEndTime;

    /**
     * Constructor that initializes all fields
     * @param name Pipeline stage name
     * @param startTime The processing start time
     * @param endTime The processing end time
     */
    public PluginExecutionAuditRecord(String name, long startTime, long endTime) {
        this.pluginName = name;
        this.processStartTime = startTime;
        this.processEndTime = endTime;
    }

    /**
     * Copies every field, so a later setProcessEndTime call on either record does not change the
     * other.
     */
    public PluginExecutionAuditRecord(PluginExecutionAuditRecord anotherRecord) {
        this.pluginName = anotherRecord.getPluginName();
        this.processStartTime = anotherRecord.processStartTime;
        this.processEndTime = anotherRecord.processEndTime;
    }

    public String getPluginName() {
        return pluginName;
    }

    public long getProcessStartTime() {
        return processStartTime;
    }

    public long getProcessEndTime() {
        return processEndTime;
    }

    /**
     * Set the processing end time
     * @param processEndTime The time
     */
    public void setProcessEndTime(long processEndTime) {
        // The end time is the only mutable field; the name and start time are fixed once the
        // record is built.
        this.processEndTime = processEndTime;
    }

    @Override
    public String toString() {
        // The duration is end minus start. For example, start 1000 and end 1250 give "[name
        // 250ms]". If the end is earlier than the start, the result is negative.
        return "[" + pluginName + " " + (this.processEndTime - this.processStartTime) + "ms]";
    }

    public String display() {
        // The start time is shown in the default locale and time zone, followed by the raw
        // millisecond value in brackets.
        return "[" + pluginName + " Processing time:" + (this.processEndTime - this.processStartTime) +
                "ms, Start time: " + new Date(processStartTime).toLocaleString() + "(" + processStartTime +")]";
    }
}
