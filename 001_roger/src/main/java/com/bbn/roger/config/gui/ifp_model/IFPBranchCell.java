/*
 * Represents one outgoing branch of a decision node and writes it as XML. It writes an optional
 * value attribute, then one request child per non-empty request, then at most one of three
 * endings: a return marker, a reference to a named node, or an inline nested decision node. The
 * inline case recurses through IFPDecisionCell.buildElement, which builds its own branches here,
 * so deep inline chains mean deep recursion. Source and target ids come from the inherited other
 * map, not from fields of this class.
 */
package com.bbn.roger.config.gui.ifp_model;

import com.bbn.roger.config.gui.graph_objects.EdgeProperties;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@JsonTypeName("IFPBranchCell")
public class IFPBranchCell extends PolicyObjectCell {

  @JsonIgnore
  private static final Logger LOGGER = LoggerFactory.getLogger(IFPBranchCell.class);

  /**
   * The JSON key amt carries the edge properties, deserialized as the concrete EdgeProperties
   * type.
   */
  @JsonProperty("amt")
  @JsonDeserialize(as = EdgeProperties.class)
  private EdgeProperties properties;

  @JsonProperty("value")
  private String value = "";

  @JsonProperty("requests")
  @JsonSerialize(contentAs = IFPRequestCell.class)
  @JsonDeserialize(contentAs = IFPRequestCell.class)
  private List<IFPRequestCell> requests = new ArrayList<>();

  @JsonProperty("nextType")
  // Either 'return', a reference to another node, or empty.
  // If it is empty, nextNode holds the actual definition.
  private String nextType = "";

  // The definition of nextNode, if it hasn't been referred to with the name.
  @JsonProperty("nextNode")
  @JsonSerialize(as = IFPDecisionCell.class)
  @JsonDeserialize(as = IFPDecisionCell.class)
  private IFPDecisionCell nextNode;

  public IFPBranchCell() {
  }

  @JsonIgnore
  public String getSourceId() {
    // Assumes other holds a source map with a string id. A missing source entry makes the cast
    // value null, so the get call throws NullPointerException; a non-string id throws
    // ClassCastException.
    return (String) ((Map) other.get("source")).get("id");
  }

  @JsonIgnore
  public String getDestinationId() {
    // Same lookup as getSourceId, under the target key.
    return (String) ((Map) other.get("target")).get("id");
  }


  public EdgeProperties getProperties() {
    return properties;
  }

  public void setProperties(EdgeProperties properties) {
    this.properties = properties;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public List<IFPRequestCell> getRequests() {
    return requests;
  }

  public void setRequests(List<IFPRequestCell> requests) {
    this.requests = requests;
  }

  public IFPDecisionCell getNextNode() {
    return nextNode;
  }

  public void setNextNode(IFPDecisionCell nextNode) {
    this.nextNode = nextNode;
  }

  public String getNextType() {
    return nextType;
  }

  public void setNextType(String nextNode) {
    this.nextType = nextNode;
  }

  public void buildElement(Document doc, Element branchElement) throws IOException {
    // An empty value writes no attribute at all, rather than value="".
    if (!("".equals(value))) {
      Attr attr = doc.createAttribute("value");
      attr.setValue(value);
      branchElement.setAttributeNode(attr);
    }

    for (IFPRequestCell request : requests) {
      // Requests with no tasks are dropped, so a branch whose requests all have empty task lists
      // emits no request elements.
      if (!(request.isEmpty())) {
        Element requestElement = doc.createElement("request");
        request.buildElement(doc, requestElement);
        branchElement.appendChild(requestElement);
      }
    }

    LOGGER.debug("NextNodeType: {}", nextType);
    // The checks run in this order, so nextType wins over nextNode. With nextType "n2" and
    // nextNode also set, only <nextNodeRef>n2</nextNodeRef> is written and nextNode is ignored.
    // With nextType empty and nextNode null, the branch ends after its requests.
    if ("return".equals(nextType)) {
      branchElement.appendChild(doc.createElement("return"));
    } else if (!"".equals(nextType)) {
      Element element = doc.createElement("nextNodeRef");
      element.appendChild(doc.createTextNode(nextType));
      branchElement.appendChild(element);
    } else if (nextNode != null) {
      Element nextNodeElement = doc.createElement("nextNode");
      nextNode.buildElement(doc, nextNodeElement);
      branchElement.appendChild(nextNodeElement);
    }
  }
}
