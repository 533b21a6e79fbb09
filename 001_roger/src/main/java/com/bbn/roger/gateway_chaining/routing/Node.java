package com.bbn.roger.gateway_chaining.routing;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A gateway in the routing graph. It holds its outgoing directed edges (adjacent node and
 * distance) and, after DijkstraAlgorithmUtils has run, the distance from the source node and the
 * shortest path known from the source node to this node.
 */
public class Node {

    private final String name;

    // adjacent node --> distance of the edge from this node to it
    private final Map<Node, Integer> adjacentNodes = new LinkedHashMap<>();

    private int distanceFromSrcNode = Integer.MAX_VALUE;

    // Nodes after the source node up to and including this node; the first element is the first
    // hop. Empty for the source node itself and for nodes that cannot be reached.
    private List<Node> knownShortestPathFromSrcNodeToThisNode = new LinkedList<>();

    public Node(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Adds (or replaces) the directed edge from this node to the given node.
     */
    public void addDestination(Node destination, int distance) {
        adjacentNodes.put(destination, distance);
    }

    public Map<Node, Integer> getAdjacentNodes() {
        return adjacentNodes;
    }

    public int getDistanceFromSrcNode() {
        return distanceFromSrcNode;
    }

    public void setDistanceFromSrcNode(int distanceFromSrcNode) {
        this.distanceFromSrcNode = distanceFromSrcNode;
    }

    public List<Node> getKnownShortestPathFromSrcNodeToThisNode() {
        return knownShortestPathFromSrcNodeToThisNode;
    }

    public void setKnownShortestPathFromSrcNodeToThisNode(List<Node> knownShortestPathFromSrcNodeToThisNode) {
        this.knownShortestPathFromSrcNodeToThisNode = knownShortestPathFromSrcNodeToThisNode;
    }

    @Override
    public String toString() {
        return "Node [name=" + name + ", distanceFromSrcNode=" + distanceFromSrcNode + "]";
    }
}
