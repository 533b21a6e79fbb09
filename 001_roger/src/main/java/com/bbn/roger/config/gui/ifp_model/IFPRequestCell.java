/*
 * Holds one request of a branch, an operation name and a list of tasks, and writes it as an
 * operation attribute followed by one task child per task. IFPBranchCell checks isEmpty first and
 * skips requests with no tasks.
 */
package com.bbn.roger.config.gui.ifp_model;

import com.bbn.roger.orchestration.ifp.IFPSchemaConstants;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Object to hold request data. This corresponds to "request" tag in the XML definition.
 */
@JsonTypeName("IFPRequestCell")
public class IFPRequestCell {

  @JsonProperty("operation")
  private String operation = IFPSchemaConstants.DEFAULT_SERVICE_REQUEST_OPERATOR.name();

  @JsonProperty("tasks")
  @JsonSerialize(contentAs = IFPTask.class)
  @JsonDeserialize(contentAs = IFPTask.class)
  private List<IFPTask> tasks = new ArrayList<>();

  public IFPRequestCell() {
  }

  public String getOperation() {
    return operation;
  }

  public void setOperation(String operation) {
    this.operation = operation;
  }

  public List<IFPTask> getTasks() {
    return tasks;
  }

  public void setTasks(List<IFPTask> tasks) {
    this.tasks = tasks;
  }

  @JsonIgnore
  public boolean isEmpty() {
    // Only the tasks decide emptiness; a request with a custom operation but no tasks still counts
    // as empty.
    return tasks.isEmpty();
  }

  public void buildElement(Document doc, Element requestElement) throws IOException {
    Attr operatorAttr = doc.createAttribute("operation");
    operatorAttr.setValue(operation);
    requestElement.setAttributeNode(operatorAttr);

    // Tasks are written in list order; called directly with an empty list, this yields an element
    // with only its operation attribute.
    for (IFPTask task : tasks) {
      Element taskElement = doc.createElement("task");
      task.buildElement(doc, taskElement);
      requestElement.appendChild(taskElement);
    }
  }
}
