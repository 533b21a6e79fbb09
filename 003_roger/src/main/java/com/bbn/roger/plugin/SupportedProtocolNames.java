/*
 * Lists four protocols, each holding a lowercase name that toString returns, such as tls for TLS.
 */
package com.bbn.roger.plugin;

/**
 * This defines all supported protocol names.
 *
 */
public enum SupportedProtocolNames {

  TCP("tcp"),
  TLS("tls"),
  HTTP("http"),
  HTTPS("https");

  private String name;

  SupportedProtocolNames(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return this.name;
  }

}
