package com.bbn.landsar.utils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the LandSAR status update (outside code that no registry serves): the state of a
 * request about a lost person instance or search, sent back to the client that made it, with a
 * summary, errors and warnings. The client is kept for replying and is not part of the JSON form.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StatusUpdateMessage {

    public static final short NEW = 0;
    public static final short IN_PROGRESS = 1;
    public static final short DONE = 2;
    public static final short ERROR = 4;

    private UUID lpiId;
    private UUID searchId;
    private UUID requestId;
    private short state = NEW;
    private String summary;
    private final List<String> errors = new ArrayList<>();
    private final List<String> warnings = new ArrayList<>();
    @JsonIgnore
    private Object client;

    public StatusUpdateMessage() {
    }

    public StatusUpdateMessage(UUID lpiId, UUID searchId, UUID requestId, Object client) {
        this.lpiId = lpiId;
        this.searchId = searchId;
        this.requestId = requestId;
        this.client = client;
    }

    public void addError(String summary, String detail) {
        errors.add(summary + ": " + detail);
    }

    public void addError(String summary, Throwable error) {
        StringWriter trace = new StringWriter();
        error.printStackTrace(new PrintWriter(trace));
        errors.add(summary + ": " + trace);
    }

    public void addWarning(String warning) {
        warnings.add(warning);
    }

    @JsonIgnore
    public boolean isDone() {
        return state == DONE;
    }

    @JsonIgnore
    public boolean isError() {
        return state == ERROR;
    }

    @JsonIgnore
    public Object getClient() {
        return client;
    }

    public UUID getLpiId() {
        return lpiId;
    }

    public void setLpiId(UUID lpiId) {
        this.lpiId = lpiId;
    }

    public UUID getSearchId() {
        return searchId;
    }

    public void setSearchId(UUID searchId) {
        this.searchId = searchId;
    }

    public UUID getRequestId() {
        return requestId;
    }

    public short getState() {
        return state;
    }

    public void setState(short state) {
        this.state = state;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public List<String> getErrors() {
        return errors;
    }

    public List<String> getWarnings() {
        return warnings;
    }
}
