package com.bbn.roger.gateway_chaining.routing;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Directed, weighted graph of gateways, with nodes looked up by gateway name.
 */
public class Graph {

    // gateway name --> node
    private final Map<String, Node> nodes = new LinkedHashMap<>();

    public void addNode(Node node) {
        nodes.put(node.getName(), node);
    }

    /**
     * @return the node with the given name, or null if the graph has none
     */
    public Node getNodeByName(String name) {
        return nodes.get(name);
    }

    public int getNumberOfNodes() {
        return nodes.size();
    }

    public Collection<Node> getNodes() {
        return nodes.values();
    }
}
