package com.bbn.roger.config.gui.ifp_model;

import com.bbn.roger.config.gui.graph_objects.IFPDecisionCellProperties;
import com.bbn.roger.orchestration.ifp.IFPSchemaConstants;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@JsonTypeName("IFPDecisionCell")
/**
 * Object to hold decision node data. This corresponds to "nextNode" tag in the XML definition.
 */
public class IFPDecisionCell extends PolicyObjectCell {
  @JsonIgnore
  private static final Logger LOGGER = LoggerFactory.getLogger(IFPDecisionCell.class);

  /**
   * The JSON key "amt" carries the display properties. They are not written to the XML.
   */
  @JsonProperty("amt")
  @JsonDeserialize(as = IFPDecisionCellProperties.class)
  private IFPDecisionCellProperties properties;

  // Defaults to single_branch; must be one of the valid node types when building the XML.
  private String nodeType = "single_branch";

  // The user-friendly name for this node (optional). Corresponds to the id attribute in
  // the XML nextNode element.
  @JsonProperty("userFriendlyId")
  private String userFriendlyId = "";
  // The UUID for this node, so that we can differentiate between nodes.
  @JsonProperty("uuid")
  private final String uuid;

  // If true, the XML will have delayExpressionEvaluation set to true.
  @JsonProperty("delayExpressionEvaluation")
  private boolean delayExpressionEvaluation = false;

  // If true, this is a start node. One and only one decision cell must have this be true.
  @JsonProperty("isStartNode")
  private boolean startNode = false;

  // The expression that will be used to guide the logic of the decision node.
  @JsonProperty("expression")
  private String expression = "";

  // Does the expression contain CDATA?
  @JsonProperty("expressionContainsCDATA")
  private boolean expressionContainsCDATA = false;

  // The list of branches; the corresponding tag is "action".
  @JsonProperty("branches")
  @JsonSerialize(contentAs = IFPBranchCell.class)
  @JsonDeserialize(contentAs = IFPBranchCell.class)
  private List<IFPBranchCell> branches = new ArrayList<>();

  /**
   * Each new instance gets a fresh random UUID, which also becomes the inherited id, so two cells
   * built here never share an id.
   */
  public IFPDecisionCell() {
    uuid = UUID.randomUUID().toString();
    setId(uuid);
  }

  public String getNodeType() {
    return nodeType;
  }

  public void setNodeType(String nodeType) {
    this.nodeType = nodeType;
  }

  public String getUserFriendlyId() {
    return userFriendlyId;
  }

  public void setUserFriendlyId(String userFriendlyId) {
    this.userFriendlyId = userFriendlyId;
  }

  public String getUuid() {
    return uuid;
  }

  public boolean isDelayExpressionEvaluation() {
    return delayExpressionEvaluation;
  }

  public void setDelayExpressionEvaluation(boolean delayExpressionEvaluation) {
    this.delayExpressionEvaluation = delayExpressionEvaluation;
  }

  public String getExpression() {
    return expression;
  }

  public void setExpression(String expression) {
    this.expression = expression;
  }

  public boolean isExpressionContainsCDATA() {
    return expressionContainsCDATA;
  }

  public void setExpressionContainsCDATA(boolean expressionContainsCDATA) {
    this.expressionContainsCDATA = expressionContainsCDATA;
  }

  public IFPDecisionCellProperties getProperties() {
    return properties;
  }

  public void setProperties(IFPDecisionCellProperties properties) {
    this.properties = properties;
  }

  public List<IFPBranchCell> getBranches() {
    return branches;
  }

  public void setBranches(List<IFPBranchCell> branches) {
    this.branches = branches;
  }

  public boolean isStartNode() {
    return startNode;
  }

  public void setStartNode(boolean isStartNode) {
    this.startNode = isStartNode;
  }

  /**
   * nodeType is checked before anything is written, so an invalid type throws IOException and
   * leaves nodeElement untouched. Elements already appended by enclosing cells stay in the
   * document. Output order: nodeType, optional id, delayExpressionEvaluation, optional expression,
   * then one action per branch.
   */
  public void buildElement(Document doc, Element nodeElement) throws IOException {
    if (!(IFPSchemaConstants.NODE_TYPE_VALID_VALUES.contains(nodeType))) {
      throw new IOException(nodeType + " is not a valid nodeType. Expecting one of: "
          + IFPSchemaConstants.NODE_TYPE_VALID_VALUES);
    }
    Attr nodeTypeEvalAttr = doc.createAttribute("nodeType");
    nodeTypeEvalAttr.setValue(nodeType);
    nodeElement.setAttributeNode(nodeTypeEvalAttr);

    // Write out the user-defined ID for this node, if it's defined.
    if (!("".equals(userFriendlyId))) {
      Attr attr = doc.createAttribute("id");
      attr.setValue(userFriendlyId);
      nodeElement.setAttributeNode(attr);
    }

    // delayExpressionEvaluation is a boolean, so it's always written.
    Attr delayExprEvalAttr = doc.createAttribute("delayExpressionEvaluation");
    // Boolean.toString writes exactly "true" or "false".
    delayExprEvalAttr.setValue(Boolean.toString(delayExpressionEvaluation));
    nodeElement.setAttributeNode(delayExprEvalAttr);

    // Add the expression. If the user asked us to wrap it in CDATA, we will.
    LOGGER.debug("Expression: {}", expression);
    // An empty expression leaves out the expression element entirely. A text node has its markup
    // characters escaped on output, while a CDATA section keeps them literal.
    if (!("".equals(expression))) {
      if (expressionContainsCDATA) {
        Element expressionElement = doc.createElement("expression");
        CDATASection cdata = doc.createCDATASection(expression);
        expressionElement.appendChild(cdata);
        nodeElement.appendChild(expressionElement);
      } else {
        Element expressionElement = doc.createElement("expression");
        expressionElement.appendChild(doc.createTextNode(expression));
        nodeElement.appendChild(expressionElement);
      }
    }

    // Add all action elements, each with their own branch definitions.
    for (IFPBranchCell branch : branches) {
      Element branchElement = doc.createElement("action");
      branch.buildElement(doc, branchElement);
      nodeElement.appendChild(branchElement);
    }
  }
}
