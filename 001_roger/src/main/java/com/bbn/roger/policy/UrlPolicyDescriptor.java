/*
 * Describes a policy source as an optional query, a URL, a policy type and a refresh rate. Sorting
 * orders descriptors by policy type alone. Equality and hashing compare the query, the URL in its
 * URI form and the policy type, and they ignore the refresh rate.
 */
package com.bbn.roger.policy;

import java.net.URISyntaxException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UrlPolicyDescriptor implements PolicyDescriptor, Comparable<UrlPolicyDescriptor> {
  private final String query;
  private final URL url;
  private final PolicyType policyType;
  private final int refreshRate;
  private final static Logger LOGGER = LoggerFactory.getLogger(UrlPolicyDescriptor.class);

  public UrlPolicyDescriptor(String query, URL url, PolicyType policyType, int refreshRate) {
    this.query = query;
    this.url = url;
    this.policyType = policyType;
    this.refreshRate = refreshRate;
  }

  /**
   * Leaves query null; equals then matches only another descriptor whose query is also null.
   */
  public UrlPolicyDescriptor(URL url, PolicyType policyType, int refreshRate) {
    this.query = null;
    this.url = url;
    this.policyType = policyType;
    this.refreshRate = refreshRate;
  }

  public String getQuery() {
    return query;
  }

  public URL getUrl() {
    return url;
  }

  @Override
  public PolicyType getPolicyType() {
    return policyType;
  }

  @Override
  public int getRefreshRate() {
    return refreshRate;
  }

  @Override
  public int compareTo( UrlPolicyDescriptor descriptor ) {
    // Returns 0 for two descriptors of the same policy type even when their URLs differ and equals
    // returns false, so a sorted set keeps only one of them.
    return this.policyType.compareTo(descriptor.getPolicyType());
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null || getClass() != obj.getClass()) return false;

    UrlPolicyDescriptor that = ( UrlPolicyDescriptor ) obj;

    if (query != null ? !query.equals(that.query) : that.query != null) return false;
    try {
      // Comparing URI forms is a purely textual check, whereas URL.equals may resolve host names.
      if (!url.toURI().equals(that.url.toURI())) return false;
    } catch (URISyntaxException e) {
      LOGGER.error( "Unable to compute equals", e );
      // A URL that cannot be converted to a URI makes the descriptor unequal to everything except
      // itself, because the identity check above runs first.
      return false;
    }
    if (policyType != that.policyType) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result;
    try {
      result = (query != null ? query.hashCode() : 0);
      result = 31 * result + url.toURI().hashCode();
      result = 31 * result + policyType.hashCode();
      return result;
    } catch (URISyntaxException e) {
      LOGGER.error( "Unable to compute hash code", e );
      // Such descriptors all hash to 0, which still agrees with equals because equals rejects
      // them.
      return 0;
    }

  }
}
