/*
 * Carries a task type and value read from JSON and writes them onto a given XML element as
 * taskType and value attributes, after checking the type against
 * IFPSchemaConstants.TASKTYPE_VALID_VALUES.
 */
package com.bbn.roger.config.gui.ifp_model;

import com.bbn.roger.orchestration.ifp.IFPSchemaConstants;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class IFPTask {
  @JsonProperty("taskType")
  private String taskType;

  @JsonProperty("taskValue")
  private String taskValue;

  public String getTaskType() {
    return taskType;
  }

  public void setTaskType(String taskType) {
    this.taskType = taskType;
  }

  public String getTaskValue() {
    return taskValue;
  }

  public void setTaskValue(String taskValue) {
    this.taskValue = taskValue;
  }

  @JsonIgnore
  public void buildElement(Document doc, Element taskElement) throws IOException {
    // The check runs before any attribute is created, so an unlisted type throws an IOException
    // that names the accepted set, and the element is left untouched.
    if (!IFPSchemaConstants.TASKTYPE_VALID_VALUES.contains(taskType)) {
      throw new IOException("Invalid task type: " + taskType + ". Valid task types: " +
              IFPSchemaConstants.TASKTYPE_VALID_VALUES);
    }
    Attr taskTypeAttr = doc.createAttribute("taskType");
    taskTypeAttr.setValue(taskType);
    taskElement.setAttributeNode(taskTypeAttr);
    Attr taskValAttr = doc.createAttribute("value");
    taskValAttr.setValue(taskValue);
    taskElement.setAttributeNode(taskValAttr);
  }

}
