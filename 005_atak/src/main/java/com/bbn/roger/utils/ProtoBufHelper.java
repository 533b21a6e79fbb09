package com.bbn.roger.utils;

import com.atakmap.Tak.GeoEvent;
import com.bbn.roger.cot.CotEventContainer;
import com.bbn.roger.cot.CotParser;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Turns TAK protocol-buffer events into CoT XML events.
 */
public final class ProtoBufHelper {

  private static final ProtoBufHelper INSTANCE = new ProtoBufHelper();

  private ProtoBufHelper() {
  }

  public static ProtoBufHelper getInstance() {
    return INSTANCE;
  }

  /**
   * Builds the CoT event of a GeoEvent: the event attributes (uid, type, how from the coordinate
   * source, and the three times as UTC timestamps), the point, and the detail element parsed from
   * the event's "other" XML. An empty or unparsable "other" gives an empty detail element.
   */
  public CotEventContainer proto2cot(final GeoEvent geoEvent) {
    final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

    final Document document = DocumentHelper.createDocument();
    final Element event = document.addElement("event")
        .addAttribute("version", "2.0")
        .addAttribute("uid", geoEvent.getUid())
        .addAttribute("type", geoEvent.getType())
        .addAttribute("time", dateFormat.format(new Date(geoEvent.getSendTime())))
        .addAttribute("start", dateFormat.format(new Date(geoEvent.getStartTime())))
        .addAttribute("stale", dateFormat.format(new Date(geoEvent.getStaleTime())))
        .addAttribute("how", geoEvent.getCoordSource());
    event.addElement("point")
        .addAttribute("lat", Double.toString(geoEvent.getLat()))
        .addAttribute("lon", Double.toString(geoEvent.getLon()))
        .addAttribute("hae", Double.toString(geoEvent.getHae()))
        .addAttribute("ce", Double.toString(geoEvent.getCe()))
        .addAttribute("le", Double.toString(geoEvent.getLe()));

    Element detail = null;
    if (!geoEvent.getOther().isEmpty()) {
      try {
        detail = CotParser.parse(geoEvent.getOther(), false).getRootElement();
        detail.detach();
      } catch (DocumentException e) {
        detail = null;
      }
    }
    if (detail == null) {
      event.addElement("detail");
    } else {
      event.add(detail);
    }
    return new CotEventContainer(document);
  }
}
