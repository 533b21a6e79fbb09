package com.bbn.roger.cot;

import org.dom4j.Document;

/**
 * One CoT event held as a dom4j document whose root is the {@code event} element.
 */
public class CotEventContainer {

  private final Document document;

  public CotEventContainer(final Document document) {
    this.document = document;
  }

  public Document document() {
    return document;
  }

  public Document getDocument() {
    return document;
  }

  /**
   * The event's uid attribute, or null when it has none.
   */
  public String getUid() {
    return document.getRootElement().attributeValue("uid");
  }

  /**
   * The whole document as XML text.
   */
  public String asXml() {
    return document.asXML();
  }
}
