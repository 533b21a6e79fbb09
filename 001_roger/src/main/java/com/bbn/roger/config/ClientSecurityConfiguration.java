/*
 * Holds the TLS key-store and trust-store settings a client plugin reads from JSON configuration,
 * bound by Jackson through the annotated getters and setters. Any JSON key not matching the nine
 * named properties is kept in an ordered side map and written back out at top level, so a
 * read-then-write round trip keeps unknown settings. Null properties are left out of the output,
 * and the rest are written in the fixed order of the property list. All ten pieces of state, the
 * side map included, take part in toString, equals and hashCode, which must be updated together
 * when a property is added.
 */
package com.bbn.roger.config;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Encapsulates the security configuration for plugins that implement it
 */
@JsonInclude (JsonInclude.Include.NON_NULL)
@JsonPropertyOrder ({"mutualAuth", "keyStoreType", "keyStorePath", "keyStorePass", "keyMgrAlg",
    "trustStoreType", "trustStorePath", "trustStorePass", "trustMgrAlg"})
public class ClientSecurityConfiguration {

  // Every property is held as plain text; binding does no parsing or validation of values such as
  // mutualAuth or the algorithm names.
  @JsonProperty("mutualAuth")
  private String mutualAuth;
  @JsonProperty("keyStoreType")
  private String keyStoreType;
  @JsonProperty("keyStorePath")
  private String keyStorePath;
  @JsonProperty("keyStorePass")
  private String keyStorePass;
  @JsonProperty("keyMgrAlg")
  private String keyMgrAlg;
  @JsonProperty("trustStoreType")
  private String trustStoreType;
  @JsonProperty("trustStorePath")
  private String trustStorePath;
  @JsonProperty("trustStorePass")
  private String trustStorePass;
  @JsonProperty("trustMgrAlg")
  private String trustMgrAlg;
  // Catch-all for unrecognized JSON keys; @JsonIgnore stops the map itself from appearing as a
  // property named additionalProperties, and LinkedHashMap keeps keys in the order they were read.
  @JsonIgnore
  private Map<String, Object> additionalProperties = new LinkedHashMap<>();

  /**
   * TLS mutual authentication
   */
  @JsonProperty("mutualAuth")
  public String getMutualAuth() {
    return mutualAuth;
  }

  /**
   * TLS mutual authentication
   */
  @JsonProperty("mutualAuth")
  public void setMutualAuth(String mutualAuth) {
    this.mutualAuth = mutualAuth;
  }

  /**
   * TLS keyStore type
   */
  @JsonProperty("keyStoreType")
  public String getKeyStoreType() {
    return keyStoreType;
  }

  /**
   * TLS keyStore type
   */
  @JsonProperty("keyStoreType")
  public void setKeyStoreType(String keyStoreType) {
    this.keyStoreType = keyStoreType;
  }

  /**
   * TLS keyStore path
   */
  @JsonProperty("keyStorePath")
  public String getKeyStorePath() {
    return keyStorePath;
  }

  /**
   * TLS keyStore path
   */
  @JsonProperty("keyStorePath")
  public void setKeyStorePath(String keyStorePath) {
    this.keyStorePath = keyStorePath;
  }

  /**
   * TLS keyStore password
   */
  @JsonProperty("keyStorePass")
  public String getKeyStorePass() {
    return keyStorePass;
  }

  /**
   * TLS keyStore password
   */
  @JsonProperty("keyStorePass")
  public void setKeyStorePass(String keyStorePass) {
    this.keyStorePass = keyStorePass;
  }

  /**
   * TLS keyMgr algorithm
   */
  @JsonProperty("keyMgrAlg")
  public String getKeyMgrAlg() {
    return keyMgrAlg;
  }

  /**
   * TLS keyMgr algorithm
   */
  @JsonProperty("keyMgrAlg")
  public void setKeyMgrAlg(String keyMgrAlg) {
    this.keyMgrAlg = keyMgrAlg;
  }

  /**
   * TLS trustStore type
   */
  @JsonProperty("trustStoreType")
  public String getTrustStoreType() {
    return trustStoreType;
  }

  /**
   * TLS trustStore type
   */
  @JsonProperty("trustStoreType")
  public void setTrustStoreType(String trustStoreType) {
    this.trustStoreType = trustStoreType;
  }

  /**
   * TLS trustStore path
   */
  @JsonProperty("trustStorePath")
  public String getTrustStorePath() {
    return trustStorePath;
  }

  /**
   * TLS trustStore path
   */
  @JsonProperty("trustStorePath")
  public void setTrustStorePath(String trustStorePath) {
    this.trustStorePath = trustStorePath;
  }

  /**
   * TLS trustStore password
   */
  @JsonProperty("trustStorePass")
  public String getTrustStorePass() {
    return trustStorePass;
  }

  /**
   * TLS trustStore password
   */
  @JsonProperty("trustStorePass")
  public void setTrustStorePass(String trustStorePass) {
    this.trustStorePass = trustStorePass;
  }

  /**
   * TLS trustMgr algorithm
   */
  @JsonProperty("trustMgrAlg")
  public String getTrustMgrAlg() {
    return trustMgrAlg;
  }

  /**
   * TLS trustMgr algorithm
   */
  @JsonProperty("trustMgrAlg")
  public void setTrustMgrAlg(String trustMgrAlg) {
    this.trustMgrAlg = trustMgrAlg;
  }

  // Returns the live map, not a copy, so changes through it alter this object and its equals and
  // hashCode; Jackson writes each entry as a sibling of the named properties.
  @JsonAnyGetter
  public Map<String, Object> getAdditionalProperties() {
    return this.additionalProperties;
  }

  // Called by Jackson once per unknown key; a repeated key replaces the earlier value because of
  // put.
  @JsonAnySetter
  public void setAdditionalProperty(String name, Object value) {
    this.additionalProperties.put(name, value);
  }

  // Lists every property as name=value in declaration order, with "<null>" for null fields, e.g.
  // com.bbn.roger.config.ClientSecurityConfiguration@1b6d3586[mutualAuth=true,keyStoreType=<null>,...,additionalProperties={}].
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // The prefix uses the identity hash rather than hashCode(), so two equal configurations still
    // print different prefixes.
    sb.append(
        ClientSecurityConfiguration.class.getName())
        .append('@')
        .append(Integer.toHexString(System.identityHashCode(this))).append('[');
    sb.append("mutualAuth");
    sb.append('=');
    sb.append(((this.mutualAuth == null) ? "<null>" : this.mutualAuth));
    sb.append(',');
    sb.append("keyStoreType");
    sb.append('=');
    sb.append(((this.keyStoreType == null) ? "<null>" : this.keyStoreType));
    sb.append(',');
    sb.append("keyStorePath");
    sb.append('=');
    sb.append(((this.keyStorePath == null) ? "<null>" : this.keyStorePath));
    sb.append(',');
    sb.append("keyStorePass");
    sb.append('=');
    sb.append(((this.keyStorePass == null) ? "<null>" : this.keyStorePass));
    sb.append(',');
    sb.append("keyMgrAlg");
    sb.append('=');
    sb.append(((this.keyMgrAlg == null) ? "<null>" : this.keyMgrAlg));
    sb.append(',');
    sb.append("trustStoreType");
    sb.append('=');
    sb.append(((this.trustStoreType == null) ? "<null>" : this.trustStoreType));
    sb.append(',');
    sb.append("trustStorePath");
    sb.append('=');
    sb.append(((this.trustStorePath == null) ? "<null>" : this.trustStorePath));
    sb.append(',');
    sb.append("trustStorePass");
    sb.append('=');
    sb.append(((this.trustStorePass == null) ? "<null>" : this.trustStorePass));
    sb.append(',');
    sb.append("trustMgrAlg");
    sb.append('=');
    sb.append(((this.trustMgrAlg == null) ? "<null>" : this.trustMgrAlg));
    sb.append(',');
    sb.append("additionalProperties");
    sb.append('=');
    sb.append(((this.additionalProperties == null) ? "<null>" : this.additionalProperties));
    sb.append(',');
    // Each field is followed by a comma, so the final one is overwritten with the closing bracket
    // rather than appending after it.
    if (sb.charAt((sb.length() - 1)) == ',') {
      sb.setCharAt((sb.length() - 1), ']');
    } else {
      sb.append(']');
    }
    return sb.toString();
  }

  // Folds the ten fields into a 31-based polynomial in a fixed order, counting null as 0 and
  // letting int overflow wrap; starting from 1, null keyStoreType and trustMgrAlg give 31 and then
  // 961. It uses the same fields as equals, so equal objects hash alike.
  @Override
  public int hashCode() {
    int result = 1;
    result = ((result * 31) + ((this.keyStoreType == null) ? 0 : this.keyStoreType.hashCode()));
    result = ((result * 31) + ((this.trustMgrAlg == null) ? 0 : this.trustMgrAlg.hashCode()));
    result = ((result * 31) + ((this.mutualAuth == null) ? 0 : this.mutualAuth.hashCode()));
    result = ((result * 31) + ((this.keyStorePass == null) ? 0 : this.keyStorePass.hashCode()));
    result = ((result * 31) + ((this.keyMgrAlg == null) ? 0 : this.keyMgrAlg.hashCode()));
    result = ((result * 31) + ((this.trustStoreType == null) ? 0 : this.trustStoreType.hashCode()));
    result = ((result * 31) + ((this.trustStorePath == null) ? 0 : this.trustStorePath.hashCode()));
    result =
        ((result * 31) + ((this.additionalProperties == null) ? 0 : this.additionalProperties
            .hashCode()));
    result = ((result * 31) + ((this.keyStorePath == null) ? 0 : this.keyStorePath.hashCode()));
    result = ((result * 31) + ((this.trustStorePass == null) ? 0 : this.trustStorePass.hashCode()));
    return result;
  }

  // Another object is equal only if it is a ClientSecurityConfiguration, or a subclass, and all
  // ten fields match; null fails the instanceof test and returns false.
  @Override
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    }
    if (!(other instanceof ClientSecurityConfiguration)) {
      return false;
    }
    ClientSecurityConfiguration rhs = ((ClientSecurityConfiguration) other);
    // Each clause is null-safe: the == test matches two nulls or the same reference, and equals is
    // called only on a non-null left side. The side maps compare with Map.equals, so the order of
    // unknown keys does not matter.
    return (((((((((((this.keyStoreType == rhs.keyStoreType) || ((this.keyStoreType != null) && this.keyStoreType
        .equals(rhs.keyStoreType)))
        && ((this.trustMgrAlg == rhs.trustMgrAlg) || ((this.trustMgrAlg != null) && this.trustMgrAlg
        .equals(rhs.trustMgrAlg))))
        && ((this.mutualAuth == rhs.mutualAuth) || ((this.mutualAuth != null) && this.mutualAuth
        .equals(rhs.mutualAuth))))
        && ((this.keyStorePass == rhs.keyStorePass) || ((this.keyStorePass != null) && this.keyStorePass
        .equals(rhs.keyStorePass))))
        && ((this.keyMgrAlg == rhs.keyMgrAlg) || ((this.keyMgrAlg != null) && this.keyMgrAlg
        .equals(rhs.keyMgrAlg))))
        && ((this.trustStoreType == rhs.trustStoreType) || ((this.trustStoreType != null) && this.trustStoreType
        .equals(rhs.trustStoreType))))
        && ((this.trustStorePath == rhs.trustStorePath) || ((this.trustStorePath != null) && this.trustStorePath
        .equals(rhs.trustStorePath))))
        && ((this.additionalProperties == rhs.additionalProperties) || ((this.additionalProperties != null) && this.additionalProperties
        .equals(rhs.additionalProperties))))
        && ((this.keyStorePath == rhs.keyStorePath) || ((this.keyStorePath != null) && this.keyStorePath
        .equals(rhs.keyStorePath))))
        && ((this.trustStorePass == rhs.trustStorePass) || ((this.trustStorePass != null) && this.trustStorePass
        .equals(rhs.trustStorePass))));
  }
}
