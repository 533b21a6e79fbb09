package com.bbn.roger.cot;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Parses Cursor-on-Target (CoT) XML text into a dom4j document.
 */
public final class CotParser {

  private CotParser() {
  }

  /**
   * @param xml the CoT event as XML text
   * @param stripWhitespace true to drop the whitespace-only text between tags (for readers of
   *        single values); false keeps the text as written, for documents that are written out again
   * @return the parsed document
   * @throws DocumentException when the text is not well-formed XML
   */
  public static Document parse(final String xml, final boolean stripWhitespace)
      throws DocumentException {
    final SAXReader reader = new SAXReader();
    try {
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (final SAXException e) {
      throw new DocumentException(e.getMessage(), e);
    }
    reader.setStripWhitespaceText(stripWhitespace);
    return reader.read(new StringReader(xml));
  }
}
