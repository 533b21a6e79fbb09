/*
 * Describes one network's settings, which Jackson reads from and writes to JSON: a name, a list of
 * plugin names, string fields for clean-cache and clean-connection conditions, a disruption
 * notifier, a disruption scheduler and action, and a normal scheduler and action. Five of these
 * strings have a nested parameters object beside them, and there is also a flag and a catch-all
 * map for unmatched keys. Jackson fills the object through the setters and the any-setter and
 * writes it through the getters and the any-getter, so unknown keys come back out unchanged.
 * equals, hashCode and toString all cover the same sixteen fields.
 */
package com.bbn.roger.config;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Output lists the fifteen named properties in this order, then the extra keys. NON_NULL drops
 * only null values, so an empty plugin list is still written as an empty JSON array.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "name",
    "networkPlugins",
    "cleanCacheCondition",
    "cleanCacheParameters",
    "cleanConnectionCondition",
    "cleanConnectionParameters",
    "disruptionNotifier",
    "disruptionNotifierParameters",
    "disruptionScheduler",
    "disruptionSchedulerParameters",
    "disruptionAction",
    "normalScheduler",
    "normalSchedulerParameters",
    "normalAction",
    "handleNormalDisconnections"
})
public class Network {

    // Starts as null and nothing here checks it for emptiness or for being unique among networks.
    @JsonProperty("name")
    private String name;
    // Starts as an empty ArrayList, so a new instance writes "networkPlugins":[]. A JSON array
    // replaces the list through the setter and keeps duplicates and order, while a JSON null sets
    // the field to null and it is then left out on output.
    @JsonProperty("networkPlugins")
    private List<String> networkPlugins = new ArrayList<String>();
    // Plain text with no checks in this class; it can be set without its parameters object and the
    // reverse.
    @JsonProperty("cleanCacheCondition")
    private String cleanCacheCondition;
    // Jackson builds this from a nested JSON object; equals, hashCode and toString here defer to
    // that type's own methods, so its contents count toward this Network's equality.
    @JsonProperty("cleanCacheParameters")
    private CleanCacheParameters cleanCacheParameters;
    @JsonProperty("cleanConnectionCondition")
    private String cleanConnectionCondition;
    @JsonProperty("cleanConnectionParameters")
    private CleanConnectionParameters cleanConnectionParameters;
    // As with the other scheduler, notifier and action strings, nothing here checks it against its
    // parameters object, so the two can be set, cleared or left null independently.
    @JsonProperty("disruptionNotifier")
    private String disruptionNotifier;
    @JsonProperty("disruptionNotifierParameters")
    private DisruptionNotifierParameters disruptionNotifierParameters;
    @JsonProperty("disruptionScheduler")
    private String disruptionScheduler;
    @JsonProperty("disruptionSchedulerParameters")
    private DisruptionSchedulerParameters disruptionSchedulerParameters;
    // Unlike the notifier and schedulers, neither action string has a parameters object beside it.
    @JsonProperty("disruptionAction")
    private String disruptionAction;
    @JsonProperty("normalScheduler")
    private String normalScheduler;
    @JsonProperty("normalSchedulerParameters")
    private NormalSchedulerParameters normalSchedulerParameters;
    @JsonProperty("normalAction")
    private String normalAction;
    // A Boolean wrapper, so a missing value stays null and is left out on output, which is kept
    // distinct from an explicit false.
    @JsonProperty("handleNormalDisconnections")
    private Boolean handleNormalDisconnections;
    // Gathers every JSON key that matches no named property, in arrival order; a repeated key
    // keeps its first slot but takes the last value. JsonIgnore keeps the map from being read or
    // written as a property of its own name.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new LinkedHashMap<String, Object>();

    /**
     * 
     * @return The name
     */
    @JsonProperty("name")
    public String getName() {
        return name;
    }

    /**
     * 
     * @param name The name
     */
    @JsonProperty("name")
    public void setName(String name) {
        this.name = name;
    }

    /**
     * 
     * @return The networkPlugins
     */
    @JsonProperty("networkPlugins")
    public List<String> getNetworkPlugins() {
        // Returns the live list, not a copy, so edits through it change what is serialized and how
        // this object compares and hashes.
        return networkPlugins;
    }

    /**
     * 
     * @param networkPlugins The networkPlugins
     */
    @JsonProperty("networkPlugins")
    public void setNetworkPlugins(List<String> networkPlugins) {
        // Stores the reference as given with no copy, so later changes to the caller's list show
        // through here; null is accepted.
        this.networkPlugins = networkPlugins;
    }

    /**
     * 
     * @return The cleanCacheCondition
     */
    @JsonProperty("cleanCacheCondition")
    public String getCleanCacheCondition() {
        return cleanCacheCondition;
    }

    /**
     * 
     * @param cleanCacheCondition The cleanCacheCondition
     */
    @JsonProperty("cleanCacheCondition")
    public void setCleanCacheCondition(String cleanCacheCondition) {
        this.cleanCacheCondition = cleanCacheCondition;
    }

    /**
     * 
     * @return The cleanCacheParameters
     */
    @JsonProperty("cleanCacheParameters")
    public CleanCacheParameters getCleanCacheParameters() {
        // Returns the nested object itself, so changes made through it alter this Network's
        // equality and hash as well.
        return cleanCacheParameters;
    }

    /**
     * 
     * @param cleanCacheParameters The cleanCacheParameters
     */
    @JsonProperty("cleanCacheParameters")
    public void setCleanCacheParameters(CleanCacheParameters cleanCacheParameters) {
        this.cleanCacheParameters = cleanCacheParameters;
    }

    /**
     * 
     * @return The cleanConnectionCondition
     */
    @JsonProperty("cleanConnectionCondition")
    public String getCleanConnectionCondition() {
        return cleanConnectionCondition;
    }

    /**
     * 
     * @param cleanConnectionCondition The cleanConnectionCondition
     */
    @JsonProperty("cleanConnectionCondition")
    public void setCleanConnectionCondition(String cleanConnectionCondition) {
        this.cleanConnectionCondition = cleanConnectionCondition;
    }

    /**
     * 
     * @return The cleanConnectionParameters
     */
    @JsonProperty("cleanConnectionParameters")
    public CleanConnectionParameters getCleanConnectionParameters() {
        return cleanConnectionParameters;
    }

    /**
     * 
     * @param cleanConnectionParameters The cleanConnectionParameters
     */
    @JsonProperty("cleanConnectionParameters")
    public void setCleanConnectionParameters(CleanConnectionParameters cleanConnectionParameters) {
        this.cleanConnectionParameters = cleanConnectionParameters;
    }

    /**
     * 
     * @return The disruptionNotifier
     */
    @JsonProperty("disruptionNotifier")
    public String getDisruptionNotifier() {
        return disruptionNotifier;
    }

    /**
     * 
     * @param disruptionNotifier The disruptionNotifier
     */
    @JsonProperty("disruptionNotifier")
    public void setDisruptionNotifier(String disruptionNotifier) {
        this.disruptionNotifier = disruptionNotifier;
    }

    /**
     * 
     * @return The disruptionNotifierParameters
     */
    @JsonProperty("disruptionNotifierParameters")
    public DisruptionNotifierParameters getDisruptionNotifierParameters() {
        return disruptionNotifierParameters;
    }

    /**
     * 
     * @param disruptionNotifierParameters The disruptionNotifierParameters
     */
    @JsonProperty("disruptionNotifierParameters")
    public void setDisruptionNotifierParameters(DisruptionNotifierParameters disruptionNotifierParameters) {
        this.disruptionNotifierParameters = disruptionNotifierParameters;
    }

    /**
     * 
     * @return The disruptionScheduler
     */
    @JsonProperty("disruptionScheduler")
    public String getDisruptionScheduler() {
        return disruptionScheduler;
    }

    /**
     * 
     * @param disruptionScheduler The disruptionScheduler
     */
    @JsonProperty("disruptionScheduler")
    public void setDisruptionScheduler(String disruptionScheduler) {
        this.disruptionScheduler = disruptionScheduler;
    }

    /**
     * 
     * @return The disruptionSchedulerParameters
     */
    @JsonProperty("disruptionSchedulerParameters")
    public DisruptionSchedulerParameters getDisruptionSchedulerParameters() {
        return disruptionSchedulerParameters;
    }

    /**
     * 
     * @param disruptionSchedulerParameters The disruptionSchedulerParameters
     */
    @JsonProperty("disruptionSchedulerParameters")
    public void setDisruptionSchedulerParameters(DisruptionSchedulerParameters disruptionSchedulerParameters) {
        this.disruptionSchedulerParameters = disruptionSchedulerParameters;
    }

    /**
     * 
     * @return The disruptionAction
     */
    @JsonProperty("disruptionAction")
    public String getDisruptionAction() {
        return disruptionAction;
    }

    /**
     * 
     * @param disruptionAction The disruptionAction
     */
    @JsonProperty("disruptionAction")
    public void setDisruptionAction(String disruptionAction) {
        this.disruptionAction = disruptionAction;
    }

    /**
     * 
     * @return The normalScheduler
     */
    @JsonProperty("normalScheduler")
    public String getNormalScheduler() {
        return normalScheduler;
    }

    /**
     * 
     * @param normalScheduler The normalScheduler
     */
    @JsonProperty("normalScheduler")
    public void setNormalScheduler(String normalScheduler) {
        this.normalScheduler = normalScheduler;
    }

    /**
     * 
     * @return The normalSchedulerParameters
     */
    @JsonProperty("normalSchedulerParameters")
    public NormalSchedulerParameters getNormalSchedulerParameters() {
        return normalSchedulerParameters;
    }

    /**
     * 
     * @param normalSchedulerParameters The normalSchedulerParameters
     */
    @JsonProperty("normalSchedulerParameters")
    public void setNormalSchedulerParameters(NormalSchedulerParameters normalSchedulerParameters) {
        this.normalSchedulerParameters = normalSchedulerParameters;
    }

    /**
     * 
     * @return The normalAction
     */
    @JsonProperty("normalAction")
    public String getNormalAction() {
        return normalAction;
    }

    /**
     * 
     * @param normalAction The normalAction
     */
    @JsonProperty("normalAction")
    public void setNormalAction(String normalAction) {
        this.normalAction = normalAction;
    }

    /**
     * 
     * @return The handleNormalDisconnections
     */
    @JsonProperty("handleNormalDisconnections")
    public Boolean getHandleNormalDisconnections() {
        return handleNormalDisconnections;
    }

    /**
     * 
     * @param handleNormalDisconnections The handleNormalDisconnections
     */
    @JsonProperty("handleNormalDisconnections")
    public void setHandleNormalDisconnections(Boolean handleNormalDisconnections) {
        this.handleNormalDisconnections = handleNormalDisconnections;
    }

    // Returns the live map; Jackson writes each entry as a top-level property after the named
    // ones.
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    // Jackson calls this once for each unmatched key; a repeated name overwrites the earlier
    // value.
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    // Builds "class name@identity hash in hex[field=value,...]", with null shown as "<null>", the
    // list and map in their standard forms and nested parameters objects through their own
    // toString. For a new instance with only name set to "lan", it begins
    // [name=lan,networkPlugins=[],cleanCacheCondition=<null>, and ends with
    // additionalProperties={}].
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(Network.class.getName()).append('@').append(Integer.toHexString(System.identityHashCode(this))).append('[');
        sb.append("name");
        sb.append('=');
        sb.append(((this.name == null)?"<null>":this.name));
        sb.append(',');
        sb.append("networkPlugins");
        sb.append('=');
        sb.append(((this.networkPlugins == null)?"<null>":this.networkPlugins));
        sb.append(',');
        sb.append("cleanCacheCondition");
        sb.append('=');
        sb.append(((this.cleanCacheCondition == null)?"<null>":this.cleanCacheCondition));
        sb.append(',');
        sb.append("cleanCacheParameters");
        sb.append('=');
        sb.append(((this.cleanCacheParameters == null)?"<null>":this.cleanCacheParameters));
        sb.append(',');
        sb.append("cleanConnectionCondition");
        sb.append('=');
        sb.append(((this.cleanConnectionCondition == null)?"<null>":this.cleanConnectionCondition));
        sb.append(',');
        sb.append("cleanConnectionParameters");
        sb.append('=');
        sb.append(((this.cleanConnectionParameters == null)?"<null>":this.cleanConnectionParameters));
        sb.append(',');
        sb.append("disruptionNotifier");
        sb.append('=');
        sb.append(((this.disruptionNotifier == null)?"<null>":this.disruptionNotifier));
        sb.append(',');
        sb.append("disruptionNotifierParameters");
        sb.append('=');
        sb.append(((this.disruptionNotifierParameters == null)?"<null>":this.disruptionNotifierParameters));
        sb.append(',');
        sb.append("disruptionScheduler");
        sb.append('=');
        sb.append(((this.disruptionScheduler == null)?"<null>":this.disruptionScheduler));
        sb.append(',');
        sb.append("disruptionSchedulerParameters");
        sb.append('=');
        sb.append(((this.disruptionSchedulerParameters == null)?"<null>":this.disruptionSchedulerParameters));
        sb.append(',');
        sb.append("disruptionAction");
        sb.append('=');
        sb.append(((this.disruptionAction == null)?"<null>":this.disruptionAction));
        sb.append(',');
        sb.append("normalScheduler");
        sb.append('=');
        sb.append(((this.normalScheduler == null)?"<null>":this.normalScheduler));
        sb.append(',');
        sb.append("normalSchedulerParameters");
        sb.append('=');
        sb.append(((this.normalSchedulerParameters == null)?"<null>":this.normalSchedulerParameters));
        sb.append(',');
        sb.append("normalAction");
        sb.append('=');
        sb.append(((this.normalAction == null)?"<null>":this.normalAction));
        sb.append(',');
        sb.append("handleNormalDisconnections");
        sb.append('=');
        sb.append(((this.handleNormalDisconnections == null)?"<null>":this.handleNormalDisconnections));
        sb.append(',');
        sb.append("additionalProperties");
        sb.append('=');
        sb.append(((this.additionalProperties == null)?"<null>":this.additionalProperties));
        sb.append(',');
        // Each field is appended with a comma after it, so the final comma is overwritten with the
        // closing bracket.
        if (sb.charAt((sb.length()- 1)) == ',') {
            sb.setCharAt((sb.length()- 1), ']');
        } else {
            sb.append(']');
        }
        return sb.toString();
    }

    // Folds all sixteen field hashes as result*31+h, counting null as 0, in an order unlike the
    // declaration order; reordering the lines changes the numbers but keeps them consistent with
    // equals. An empty plugin list adds 1 at its step and an empty map adds 0. The result follows
    // the current contents, including those of the nested objects, list and map, so it shifts
    // after any change.
    @Override
    public int hashCode() {
        int result = 1;
        result = ((result* 31)+((this.cleanCacheCondition == null)? 0 :this.cleanCacheCondition.hashCode()));
        result = ((result* 31)+((this.disruptionNotifier == null)? 0 :this.disruptionNotifier.hashCode()));
        result = ((result* 31)+((this.disruptionScheduler == null)? 0 :this.disruptionScheduler.hashCode()));
        result = ((result* 31)+((this.normalAction == null)? 0 :this.normalAction.hashCode()));
        result = ((result* 31)+((this.cleanCacheParameters == null)? 0 :this.cleanCacheParameters.hashCode()));
        result = ((result* 31)+((this.handleNormalDisconnections == null)? 0 :this.handleNormalDisconnections.hashCode()));
        result = ((result* 31)+((this.cleanConnectionCondition == null)? 0 :this.cleanConnectionCondition.hashCode()));
        result = ((result* 31)+((this.disruptionAction == null)? 0 :this.disruptionAction.hashCode()));
        result = ((result* 31)+((this.networkPlugins == null)? 0 :this.networkPlugins.hashCode()));
        result = ((result* 31)+((this.disruptionSchedulerParameters == null)? 0 :this.disruptionSchedulerParameters.hashCode()));
        result = ((result* 31)+((this.normalSchedulerParameters == null)? 0 :this.normalSchedulerParameters.hashCode()));
        result = ((result* 31)+((this.disruptionNotifierParameters == null)? 0 :this.disruptionNotifierParameters.hashCode()));
        result = ((result* 31)+((this.name == null)? 0 :this.name.hashCode()));
        result = ((result* 31)+((this.normalScheduler == null)? 0 :this.normalScheduler.hashCode()));
        result = ((result* 31)+((this.additionalProperties == null)? 0 :this.additionalProperties.hashCode()));
        result = ((result* 31)+((this.cleanConnectionParameters == null)? 0 :this.cleanConnectionParameters.hashCode()));
        return result;
    }

    // Equal only when all sixteen fields match under null-safe equals: the plugin list must hold
    // the same elements in the same order, the map is compared by entries regardless of order, and
    // nested parameters objects use their own equals. The && chain stops at the first field that
    // differs, and a subclass instance can pass the instanceof check.
    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof Network) == false) {
            return false;
        }
        Network rhs = ((Network) other);
        return (((((((((((((((((this.cleanCacheCondition == rhs.cleanCacheCondition)||((this.cleanCacheCondition!= null)&&this.cleanCacheCondition.equals(rhs.cleanCacheCondition)))&&((this.disruptionNotifier == rhs.disruptionNotifier)||((this.disruptionNotifier!= null)&&this.disruptionNotifier.equals(rhs.disruptionNotifier))))&&((this.disruptionScheduler == rhs.disruptionScheduler)||((this.disruptionScheduler!= null)&&this.disruptionScheduler.equals(rhs.disruptionScheduler))))&&((this.normalAction == rhs.normalAction)||((this.normalAction!= null)&&this.normalAction.equals(rhs.normalAction))))&&((this.cleanCacheParameters == rhs.cleanCacheParameters)||((this.cleanCacheParameters!= null)&&this.cleanCacheParameters.equals(rhs.cleanCacheParameters))))&&((this.handleNormalDisconnections == rhs.handleNormalDisconnections)||((this.handleNormalDisconnections!= null)&&this.handleNormalDisconnections.equals(rhs.handleNormalDisconnections))))&&((this.cleanConnectionCondition == rhs.cleanConnectionCondition)||((this.cleanConnectionCondition!= null)&&this.cleanConnectionCondition.equals(rhs.cleanConnectionCondition))))&&((this.disruptionAction == rhs.disruptionAction)||((this.disruptionAction!= null)&&this.disruptionAction.equals(rhs.disruptionAction))))&&((this.networkPlugins == rhs.networkPlugins)||((this.networkPlugins!= null)&&this.networkPlugins.equals(rhs.networkPlugins))))&&((this.disruptionSchedulerParameters == rhs.disruptionSchedulerParameters)||((this.disruptionSchedulerParameters!= null)&&this.disruptionSchedulerParameters.equals(rhs.disruptionSchedulerParameters))))&&((this.normalSchedulerParameters == rhs.normalSchedulerParameters)||((this.normalSchedulerParameters!= null)&&this.normalSchedulerParameters.equals(rhs.normalSchedulerParameters))))&&((this.disruptionNotifierParameters == rhs.disruptionNotifierParameters)||((this.disruptionNotifierParameters!= null)&&this.disruptionNotifierParameters.equals(rhs.disruptionNotifierParameters))))&&((this.name == rhs.name)||((this.name!= null)&&this.name.equals(rhs.name))))&&((this.normalScheduler == rhs.normalScheduler)||((this.normalScheduler!= null)&&this.normalScheduler.equals(rhs.normalScheduler))))&&((this.additionalProperties == rhs.additionalProperties)||((this.additionalProperties!= null)&&this.additionalProperties.equals(rhs.additionalProperties))))&&((this.cleanConnectionParameters == rhs.cleanConnectionParameters)||((this.cleanConnectionParameters!= null)&&this.cleanConnectionParameters.equals(rhs.cleanConnectionParameters))));
    }

}
