package com.bbn.roger.gateway_chaining.routing;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Dijkstra's shortest paths over a Graph whose edge distances are not negative.
 */
public final class DijkstraAlgorithmUtils {

    private DijkstraAlgorithmUtils() {
    }

    /**
     * Computes the shortest paths from the source node to every node of the graph. Afterwards each
     * reachable node holds its distance from the source and its path (the nodes after the source up
     * to and including itself, so the first element is the first hop); the source node and the
     * nodes that cannot be reached hold an empty path.
     *
     * @return the same graph
     */
    public static Graph calculateShortestPathFromSource(Graph graph, Node source) {
        for (Node node : graph.getNodes()) {
            node.setDistanceFromSrcNode(Integer.MAX_VALUE);
            node.setKnownShortestPathFromSrcNodeToThisNode(new LinkedList<>());
        }
        source.setDistanceFromSrcNode(0);
        source.setKnownShortestPathFromSrcNodeToThisNode(new LinkedList<>());

        Set<Node> settledNodes = new LinkedHashSet<>();
        Set<Node> unsettledNodes = new LinkedHashSet<>();
        unsettledNodes.add(source);

        while (!unsettledNodes.isEmpty()) {
            Node currentNode = getLowestDistanceNode(unsettledNodes);
            unsettledNodes.remove(currentNode);
            settledNodes.add(currentNode);
            currentNode.getAdjacentNodes().forEach((adjacentNode, edgeDistance) -> {
                if (!settledNodes.contains(adjacentNode)) {
                    calculateMinimumDistance(adjacentNode, edgeDistance, currentNode);
                    unsettledNodes.add(adjacentNode);
                }
            });
        }
        return graph;
    }

    private static Node getLowestDistanceNode(Set<Node> unsettledNodes) {
        Node lowestDistanceNode = null;
        int lowestDistance = Integer.MAX_VALUE;
        for (Node node : unsettledNodes) {
            if (lowestDistanceNode == null || node.getDistanceFromSrcNode() < lowestDistance) {
                lowestDistance = node.getDistanceFromSrcNode();
                lowestDistanceNode = node;
            }
        }
        return lowestDistanceNode;
    }

    private static void calculateMinimumDistance(Node evaluationNode, int edgeDistance, Node sourceNode) {
        long distanceThroughSourceNode = (long) sourceNode.getDistanceFromSrcNode() + edgeDistance;
        if (distanceThroughSourceNode < evaluationNode.getDistanceFromSrcNode()) {
            evaluationNode.setDistanceFromSrcNode((int) distanceThroughSourceNode);
            List<Node> shortestPath = new LinkedList<>(sourceNode.getKnownShortestPathFromSrcNodeToThisNode());
            shortestPath.add(evaluationNode);
            evaluationNode.setKnownShortestPathFromSrcNodeToThisNode(shortestPath);
        }
    }
}
