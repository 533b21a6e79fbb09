/*
 * Aggregates the decision nodes of one policy and builds its XML. buildXMLDocument creates the ifp
 * root with its namespace attributes, finds the single node flagged as start, and lets that node
 * write its own subtree under a startNode element. The start-node lookup records why it failed in
 * validationErrorMessage, which buildXMLDocument then uses as the exception text, so the lookup
 * must run before the throw. The static converter is independent of model state and pretty-prints
 * any DOM document.
 */
package com.bbn.roger.config.gui.ifp_model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The object model for IFP. This is the aggregate object, holding a list of nodes.
 */
public class IFPModel {
  private final static Logger LOGGER = LoggerFactory.getLogger(IFPModel.class);

  @JsonProperty("ifp_name")
  private String name;

  /**
   * Serialized through the annotated getter and setter, whose contentAs settings force each
   * element to IFPDecisionCell.
   */
  private List<IFPDecisionCell> decisionNodes = new ArrayList<>();

  // Error message to hold any error message, e.g. when no start node is defined.
  private String validationErrorMessage;

  @JsonProperty("ifp_name")
  public String getName() {
    return name;
  }

  @JsonProperty("ifp_name")
  public void setName(String name) {
    this.name = name;
  }

  @JsonProperty("decisionNodes")
  @JsonSerialize(contentAs = IFPDecisionCell.class)
  public List<IFPDecisionCell> getDecisionNodes() {
    return decisionNodes;
  }

  @JsonProperty("decisionNodes")
  @JsonDeserialize(contentAs = IFPDecisionCell.class)
  public void setDecisionNodes(List<IFPDecisionCell> decisionNodes) {
    this.decisionNodes = decisionNodes;
  }

  @JsonIgnore
  public String getValidationErrorMessage() {
    return validationErrorMessage;
  }

  @JsonIgnore
  public void setValidationErrorMessage(String validationErrorMessage) {
    this.validationErrorMessage = validationErrorMessage;
  }

  public Document buildXMLDocument() throws ParserConfigurationException, IOException {
    DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
    DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
    Document doc = docBuilder.newDocument();
    doc.setXmlStandalone(true);

    // The root is attached before the start node is validated, but on failure the whole document
    // is discarded because the method throws.
    Element ifpRoot = doc.createElement("ifp");
    ifpRoot.setAttribute("xmlns", "http://www.vendor.example/roger/ifp");
    ifpRoot.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
    ifpRoot.setAttribute("xsi:schemaLocation", "http://www.vendor.example/roger/ifp ifp.xsd");
    doc.appendChild(ifpRoot);

    // getStartNode sets the message on failure: two flagged nodes give an IOException reading
    // Multiple start nodes!, and none gives No start node!.
    IFPDecisionCell decisionCellStartNode = getStartNode();
    if (null == decisionCellStartNode) {
      throw new IOException(validationErrorMessage);
    }
    Element startNode = doc.createElement("startNode");
    // Only the start node is written directly; other entries of decisionNodes are not visited here
    // and appear only if nested inline under some branch's nextNode. An invalid nodeType on any
    // written node surfaces as an IOException from buildElement.
    decisionCellStartNode.buildElement(doc, startNode);
    ifpRoot.appendChild(startNode);
    return doc;
  }

  @JsonIgnore
  /**
   * Helper function to turn a DOM document into a string.
   */
  public static String convertDocumentToString(Document doc) throws TransformerException {
    TransformerFactory tFactory = TransformerFactory.newInstance();
    // indent-number is an implementation-specific factory attribute; a factory that does not
    // recognize it throws IllegalArgumentException. Together with INDENT set to yes it asks for
    // four-space nesting.
    tFactory.setAttribute("indent-number", 4);
    Transformer transformer = tFactory.newTransformer();
    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    DOMSource source = new DOMSource(doc);
    StringWriter stringWriter = new StringWriter();
    // The stream result writes into the StringWriter, so the XML text is read back from it after
    // transform returns.
    StreamResult streamResult = new StreamResult();
    streamResult.setWriter(stringWriter);
    transformer.transform(source, streamResult);
    String xmlString = stringWriter.toString();
    LOGGER.debug("XML output:\n{}", xmlString);
    return xmlString;
  }

  @JsonIgnore
  /**
   * Returns the one start node. If we don't have one, or we have multiple, we return null.
   */
  private IFPDecisionCell getStartNode() {
    // Flags [false, true, false] return the second node; [true, true] stops at the second with
    // Multiple start nodes!; an empty or all-false list gives No start node!. On success
    // validationErrorMessage is left as it was, so it may still hold the text from an earlier
    // failed call.
    boolean foundStartNode = false;
    IFPDecisionCell startNode = null;
    for (IFPDecisionCell node : decisionNodes) {
      if (node.isStartNode()) {
        if (foundStartNode) {
          validationErrorMessage = "Multiple start nodes!";
          return null;
        }
        foundStartNode = true;
        startNode = node;
      }
    }

    if (startNode == null) {
      validationErrorMessage = "No start node!";
      return null;
    }
    return startNode;
  }

}
