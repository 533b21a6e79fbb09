package com.bbn.roger.config.gui.graph_objects;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Display properties of a decision node in the IFP graph editor, read from the cell's
 * "amt" key. They play no part in the generated IFP XML: every key is kept as given and written
 * back unchanged.
 */
public class IFPDecisionCellProperties {

  private final Map<String, Object> properties = new LinkedHashMap<>();

  @JsonAnyGetter
  public Map<String, Object> getProperties() {
    return properties;
  }

  @JsonAnySetter
  public void setProperty(String name, Object value) {
    properties.put(name, value);
  }
}
