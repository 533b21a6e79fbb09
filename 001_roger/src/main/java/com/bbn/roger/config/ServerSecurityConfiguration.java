/*
 * Holds server key store and trust store settings as plain strings bound to JSON by Jackson: a
 * mutual-auth setting, plus type, path, password and manager algorithm for each store. Each of the
 * nine named properties has a getter and setter bound to the same JSON key. Any other key in the
 * input goes into an ordered map and is written back out alongside them. Nothing here parses,
 * checks or opens a store. Equality, hashing and the text form all cover the same nine fields plus
 * that extra-key map.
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
 * Null fields are left out of serialized JSON rather than written as null, and the ones present
 * are written in the listed order.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "mutualAuth",
        "keyStoreType",
        "keyStorePath",
        "keyStorePass",
        "keyMgrAlg",
        "trustStoreType",
        "trustStorePath",
        "trustStorePass",
        "trustMgrAlg"
})
public class ServerSecurityConfiguration {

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
    // Catch-all for JSON keys that match none of the declared properties, so unknown settings
    // survive a read-then-write round trip instead of failing deserialization; LinkedHashMap keeps
    // them in the order they were read. The map is not itself a property and is reached only
    // through the any-getter and any-setter below.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new LinkedHashMap<String, Object>();

    @JsonProperty("mutualAuth")
    public String getMutualAuth() {
        return mutualAuth;
    }

    @JsonProperty("mutualAuth")
    public void setMutualAuth(String mutualAuth) {
        this.mutualAuth = mutualAuth;
    }

    @JsonProperty("keyStoreType")
    public String getKeyStoreType() {
        return keyStoreType;
    }

    @JsonProperty("keyStoreType")
    public void setKeyStoreType(String keyStoreType) {
        this.keyStoreType = keyStoreType;
    }

    @JsonProperty("keyStorePath")
    public String getKeyStorePath() {
        return keyStorePath;
    }

    @JsonProperty("keyStorePath")
    public void setKeyStorePath(String keyStorePath) {
        this.keyStorePath = keyStorePath;
    }

    @JsonProperty("keyStorePass")
    public String getKeyStorePass() {
        return keyStorePass;
    }

    @JsonProperty("keyStorePass")
    public void setKeyStorePass(String keyStorePass) {
        this.keyStorePass = keyStorePass;
    }

    @JsonProperty("keyMgrAlg")
    public String getKeyMgrAlg() {
        return keyMgrAlg;
    }

    @JsonProperty("keyMgrAlg")
    public void setKeyMgrAlg(String keyMgrAlg) {
        this.keyMgrAlg = keyMgrAlg;
    }

    @JsonProperty("trustStoreType")
    public String getTrustStoreType() {
        return trustStoreType;
    }

    @JsonProperty("trustStoreType")
    public void setTrustStoreType(String trustStoreType) {
        this.trustStoreType = trustStoreType;
    }

    @JsonProperty("trustStorePath")
    public String getTrustStorePath() {
        return trustStorePath;
    }

    @JsonProperty("trustStorePath")
    public void setTrustStorePath(String trustStorePath) {
        this.trustStorePath = trustStorePath;
    }

    @JsonProperty("trustStorePass")
    public String getTrustStorePass() {
        return trustStorePass;
    }

    @JsonProperty("trustStorePass")
    public void setTrustStorePass(String trustStorePass) {
        this.trustStorePass = trustStorePass;
    }

    @JsonProperty("trustMgrAlg")
    public String getTrustMgrAlg() {
        return trustMgrAlg;
    }

    @JsonProperty("trustMgrAlg")
    public void setTrustMgrAlg(String trustMgrAlg) {
        this.trustMgrAlg = trustMgrAlg;
    }

    // Returns the live map, not a copy, so a caller that modifies it changes what is serialized
    // and what equals and hashCode see.
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    // Jackson calls this once per unrecognized key; a repeated key overwrites the earlier value,
    // since the map holds one entry per name.
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The prefix uses the identity hash, not hashCode(), so two equal instances still print
        // different prefixes.
        sb.append(ServerSecurityConfiguration.class.getName()).append('@').append(Integer.toHexString(System.identityHashCode(this))).append('[');
        sb.append("mutualAuth");
        sb.append('=');
        // A null field prints as the literal <null>, which keeps it apart from an empty string:
        // mutualAuth=<null>, versus mutualAuth=, for "".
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
        // The map is assigned at declaration and never reassigned in this class, so the map's own
        // toString is what normally appears, e.g. additionalProperties={foo=1}.
        sb.append(((this.additionalProperties == null) ? "<null>" : this.additionalProperties));
        sb.append(',');
        // The last append above is always a comma, so this branch always swaps it for the closing
        // bracket, turning ...additionalProperties={}, into ...additionalProperties={}].
        if (sb.charAt((sb.length() - 1)) == ',') {
            sb.setCharAt((sb.length() - 1), ']');
        } else {
            sb.append(']');
        }
        return sb.toString();
    }

    @Override
    public int hashCode() {
        // Folds all ten fields in with the 31 multiplier, counting null as 0. The order differs
        // from toString, but the field set matches equals, so equal objects hash alike. Int
        // overflow simply wraps. Because the extra-key map is included, adding an unknown key to
        // an object already stored in a hash set changes its hash.
        int result = 1;
        result = ((result * 31) + ((this.keyStoreType == null) ? 0 : this.keyStoreType.hashCode()));
        result = ((result * 31) + ((this.trustMgrAlg == null) ? 0 : this.trustMgrAlg.hashCode()));
        result = ((result * 31) + ((this.mutualAuth == null) ? 0 : this.mutualAuth.hashCode()));
        result = ((result * 31) + ((this.keyStorePass == null) ? 0 : this.keyStorePass.hashCode()));
        result = ((result * 31) + ((this.keyMgrAlg == null) ? 0 : this.keyMgrAlg.hashCode()));
        result = ((result * 31) + ((this.trustStoreType == null) ? 0 : this.trustStoreType.hashCode()));
        result = ((result * 31) + ((this.trustStorePath == null) ? 0 : this.trustStorePath.hashCode()));
        result = ((result * 31) + ((this.additionalProperties == null) ? 0 : this.additionalProperties.hashCode()));
        result = ((result * 31) + ((this.keyStorePath == null) ? 0 : this.keyStorePath.hashCode()));
        result = ((result * 31) + ((this.trustStorePass == null) ? 0 : this.trustStorePass.hashCode()));
        return result;
    }

    @Override
    public boolean equals(Object other) {
        // The same reference returns true before any field is compared.
        if (other == this) {
            return true;
        }
        // Also handles null, since null instanceof anything is false; an instance of a subclass
        // passes this test.
        if ((other instanceof ServerSecurityConfiguration) == false) {
            return false;
        }
        ServerSecurityConfiguration rhs = ((ServerSecurityConfiguration) other);
        // A field matches when both sides are the same reference, including both null, or when
        // this side is non-null and equals the other; the && chain stops at the first mismatch.
        return (((((((((((this.keyStoreType == rhs.keyStoreType) || ((this.keyStoreType != null) && this.keyStoreType.equals(rhs.keyStoreType))) && ((this.trustMgrAlg == rhs.trustMgrAlg) || ((this.trustMgrAlg != null) && this.trustMgrAlg.equals(rhs.trustMgrAlg)))) && ((this.mutualAuth == rhs.mutualAuth) || ((this.mutualAuth != null) && this.mutualAuth.equals(rhs.mutualAuth)))) && ((this.keyStorePass == rhs.keyStorePass) || ((this.keyStorePass != null) && this.keyStorePass.equals(rhs.keyStorePass)))) && ((this.keyMgrAlg == rhs.keyMgrAlg) || ((this.keyMgrAlg != null) && this.keyMgrAlg.equals(rhs.keyMgrAlg)))) && ((this.trustStoreType == rhs.trustStoreType) || ((this.trustStoreType != null) && this.trustStoreType.equals(rhs.trustStoreType)))) && ((this.trustStorePath == rhs.trustStorePath) || ((this.trustStorePath != null) && this.trustStorePath.equals(rhs.trustStorePath)))) && ((this.additionalProperties == rhs.additionalProperties) || ((this.additionalProperties != null) && this.additionalProperties.equals(rhs.additionalProperties)))) && ((this.keyStorePath == rhs.keyStorePath) || ((this.keyStorePath != null) && this.keyStorePath.equals(rhs.keyStorePath)))) && ((this.trustStorePass == rhs.trustStorePass) || ((this.trustStorePass != null) && this.trustStorePass.equals(rhs.trustStorePass))));
    }

}
