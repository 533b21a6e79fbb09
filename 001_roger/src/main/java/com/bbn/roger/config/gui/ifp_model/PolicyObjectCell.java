package com.bbn.roger.config.gui.ifp_model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Common part of the cells of the IFP graph editor: the cell id, plus every key of the cell's
 * JSON object that the subclass does not map (such as an edge's "source" and "target"), kept in
 * {@link #other} and written back unchanged.
 */
public abstract class PolicyObjectCell {

  @JsonProperty("id")
  private String id;

  /**
   * Unmapped JSON keys in arrival order, with the values Jackson made of them (nested objects
   * become maps).
   */
  @JsonIgnore
  protected Map<String, Object> other = new LinkedHashMap<>();

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  @JsonAnyGetter
  public Map<String, Object> getOther() {
    return other;
  }

  @JsonAnySetter
  public void setOther(String name, Object value) {
    other.put(name, value);
  }
}
