/*
 * Wraps a java.net.URL as a network identity that always reports one host and one port, reading
 * protocol, host and port straight from the URL. Equality goes through URI conversion and falls
 * back to urlQuickEquals when conversion fails, while the hash also comes from the URI. Ordering
 * compares protocol, then host ignoring case, then ports, then class name.
 */
package com.bbn.roger.registry;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.commons.lang3.Range;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hostname/url network identity class
 */
public class HostnameNetworkIdentityURL implements NetworkIdentity {

  private final URL url;

  private static final Logger LOGGER = LoggerFactory.getLogger(
      HostnameNetworkIdentityURL.class);

  /**
   * Instantiate identity for the specified URL string
   *
   * @param urlString Network hostname URL
   */
  public HostnameNetworkIdentityURL(String urlString)
    throws MalformedURLException {
    url = new URL(urlString);
  }

  /**
   * Instantiate identity for the specified URL
   *
   * @param url Network hostname URL
   */
  public HostnameNetworkIdentityURL(URL url) {
    this.url = url;
  }

  @Override
  public String getProtocol() {
    return url.getProtocol();
  }

  @Override
  public boolean isSingleHost() {
    return true;
  }

  @Override
  public String getHost() {
    return url.getHost();
  }

  @Override
  public Subnet getSubnet() {
    // FIXME0 - Is there a sensible way to return a null IP?

    return null;
  }

  @Override
  public boolean isSinglePort() {
    return true;
  }

  @Override
  public Integer getPort() {
    // A URL with no explicit port reports -1, so the protocol's default is used instead; an http
    // URL without a port yields 80.
    if (url.getPort() == -1) {
      return url.getDefaultPort();
    } else {
      return url.getPort();
    }
  }

  @Override
  public Range<Integer> getPortRange() {
    // A one-point range built from the resolved port, e.g. an https URL without a port gives
    // [443..443].
    return Range.between(getPort(), getPort());
  }

  @Override
  public int compareTo(NetworkIdentity that) {
    // Checked first so that identities equal by URI compare as 0, even where case differences
    // would make the host step below differ.
    if (this.equals(that)) {
      return 0;
    }

    int protocolComparison = getProtocol().compareTo(that.getProtocol());

    if (protocolComparison != 0) {
      return protocolComparison;
    }

    int hostComparison = getHost().compareToIgnoreCase(that.getHost());
    if (hostComparison != 0) {
      return hostComparison;
    }

    int portComparison = NetworkIdentity.comparePorts(this, that);
    if (portComparison != 0) {
      return portComparison;
    }

    // Protocol, host and ports all match; fall back to the class names.

    return this.getClass().getName().compareToIgnoreCase(that.getClass().getName());
  }

  @Override
  public String toString() {
    return this.getClass().getSimpleName() + ":URL: " + url;
  }

  /**
   * Protocol and host match ignoring case, and the file part (path plus query) must match exactly.
   * Ports are compared after resolving -1 to the default, so a URL with port 80 written out
   * matches an http URL without one.
   */
  public static boolean urlQuickEquals(URL url1, URL url2) {
    if ((url1.getProtocol() != url2.getProtocol()) &&
        (url1.getProtocol() == null ||
         ! url1.getProtocol().equalsIgnoreCase(url2.getProtocol()))) {
      return false;
    }

    if ((url1.getFile() != url2.getFile()) &&
        (url1.getFile() == null || ! url1.getFile().equals(url2.getFile()))) {
      return false;
    }

    int port1 = (url1.getPort() != -1) ? url1.getPort() :
        url1.getDefaultPort();
    int port2 = (url2.getPort() != -1) ? url2.getPort() :
        url2.getDefaultPort();
    if (port1 != port2) {
      return false;
    }

    if (url1.getHost() == null) {
      return (url2.getHost() == null);
    } else {
      return url1.getHost().equalsIgnoreCase(url2.getHost());
    }
  }

  private static int hashURL(URL urlToHash) {
    if (urlToHash == null) {
      return 0;
    }

    try {
      // A null URL hashes to 0, and a URL that can't become a URI hashes to 1.
      return urlToHash.toURI().hashCode();
    } catch (URISyntaxException e) {
      return 1;
    }
  }

  @Override
  public int hashCode() {
    int result = 7;
    result = 37 * result + hashURL(url);

    return result;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    }

    if (! (obj instanceof HostnameNetworkIdentityURL)) {
      return false;
    }

    HostnameNetworkIdentityURL otherIdentity = (HostnameNetworkIdentityURL) obj;

    if (url == null) {
      return (otherIdentity.url == null);
    } else if (otherIdentity.url == null) {
      return false;
    } else {
      try {
        return url.toURI().equals(otherIdentity.url.toURI());
      } catch (URISyntaxException e) {
        LOGGER.warn("Error creating URI from URL: {}", e);

        // If we can't get the URIs, compare the other way
        return urlQuickEquals(url, otherIdentity.url);
      }
    }
  }

  /**
   * getURI method
   */
  @Override
  public URI getURI() throws URISyntaxException {
    // Only scheme, host and resolved port are kept, with the port always written out, so any path
    // and query are dropped.
    String uriAsString = getProtocol() + "://" + getHost() + ":" + getPort();
    return new URI(uriAsString);
  }
}
