package com.bbn.roger.plugin.routing.federation;

import java.util.Objects;

/**
 * The name of a federate: an endpoint, or a set of endpoints, addressed by name rather than by
 * network address. Used as a message destination and as a network plugin registry key.
 */
public class FederateIdentity implements Comparable<FederateIdentity> {

  private final String identity;

  public FederateIdentity(String identity) {
    this.identity = identity;
  }

  public String getIdentity() {
    return identity;
  }

  @Override
  public int compareTo(FederateIdentity that) {
    return this.identity.compareTo(that.identity);
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof FederateIdentity && Objects.equals(identity, ((FederateIdentity) obj).identity);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(identity);
  }

  @Override
  public String toString() {
    return identity;
  }
}
