package com.bbn.roger.gateway_chaining.data_type;

import java.util.ArrayList;
import java.util.List;

/**
 * A service advertised by a gateway inside its service discovery messages. It is copied from the
 * configuration bean of the same name and travels as JSON (Gson, field by field), so it keeps a
 * no-arg constructor and plain fields.
 */
public class GatewayChainingAdvertisingService {

    private String serviceType;
    private String serviceName;
    private List<String> protocols = new ArrayList<>();
    private List<String> formats = new ArrayList<>();
    private List<String> versions = new ArrayList<>();

    public GatewayChainingAdvertisingService() {
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public List<String> getProtocols() {
        return protocols;
    }

    public void setProtocols(List<String> protocols) {
        this.protocols = protocols;
    }

    public List<String> getFormats() {
        return formats;
    }

    public void setFormats(List<String> formats) {
        this.formats = formats;
    }

    public List<String> getVersions() {
        return versions;
    }

    public void setVersions(List<String> versions) {
        this.versions = versions;
    }

    @Override
    public String toString() {
        return "GatewayChainingAdvertisingService [serviceType=" + serviceType
                + ", serviceName=" + serviceName + ", protocols=" + protocols
                + ", formats=" + formats + ", versions=" + versions + "]";
    }
}
