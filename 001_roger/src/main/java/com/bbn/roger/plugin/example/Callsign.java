package com.bbn.roger.plugin.example;

/**
 * A callsign used as a registry key by the preset message example plug-ins. Two callsigns are
 * equal when their text is equal.
 */
public class Callsign {

  private final String callsign;

  public Callsign(String callsign) {
    this.callsign = callsign;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Callsign that = (Callsign) o;
    return callsign != null ? callsign.equals(that.callsign) : that.callsign == null;
  }

  @Override
  public int hashCode() {
    return callsign != null ? callsign.hashCode() : 0;
  }

  @Override
  public String toString() {
    return callsign;
  }
}
