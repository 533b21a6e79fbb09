package com.bbn.roger.gateway_chaining;

/**
 * What a message asks of a chained gateway: a service by type and name, and the protocol,
 * format and version it must speak. Any field may be null, meaning any value.
 */
public class GatewayChainingServiceRequest {

  private final String serviceType;
  private final String serviceName;
  private final String protocol;
  private final String format;
  private final String version;

  public GatewayChainingServiceRequest(String serviceType, String serviceName, String protocol,
      String format, String version) {
    this.serviceType = serviceType;
    this.serviceName = serviceName;
    this.protocol = protocol;
    this.format = format;
    this.version = version;
  }

  public String getServiceType() {
    return serviceType;
  }

  public String getServiceName() {
    return serviceName;
  }

  public String getProtocol() {
    return protocol;
  }

  public String getFormat() {
    return format;
  }

  public String getVersion() {
    return version;
  }

  @Override
  public String toString() {
    return "GatewayChainingServiceRequest[serviceType=" + serviceType + ", serviceName="
        + serviceName + ", protocol=" + protocol + ", format=" + format + ", version=" + version
        + "]";
  }
}
