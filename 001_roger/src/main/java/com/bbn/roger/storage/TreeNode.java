/*
 * A tree node that holds a value, the full path given at construction, its children keyed by name
 * and a link to its parent. Parent links are set only when a child is added, either through
 * addChild or through the constructors that take children.
 */
package com.bbn.roger.storage;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TreeNode {
  private final String name;
  /**
   * Copied on construction and again on every getPath, so changes to a caller's array never reach
   * the node.
   */
  private final String[] path;
  private Object value;

  // Note children map is not concurrent, so updating is not thread safe.
  private final Map<String, TreeNode> children;
  private TreeNode parent;

  public TreeNode(String name, Object value, String... fullPath) {
    this.children = new HashMap<>();
    this.name = name;
    this.value = value;
    this.path = Arrays.copyOf(fullPath, fullPath.length);
  }

  public TreeNode(String name, Object value, String[] fullPath, List<TreeNode> children) {
    this.children = new HashMap<>();
    this.name = name;
    this.value = value;
    this.path = Arrays.copyOf(fullPath, fullPath.length);
    // Children are keyed by name, so a later child with the same name replaces the earlier one in
    // the map.
    children.stream().forEach(child -> {
      this.children.put(child.getName(), child);
      child.setParent(this);
    });
  }

  public TreeNode(String name, Object value, String[] fullPath, TreeNode... children) {
    this(name, value, fullPath,  Arrays.asList(children));
  }

  /**
   * Depth-first pre-order traversal: each child's path is added before its descendants' paths, and
   * this node's own path is never added.
   */
  public void getAllPathsBelow(List<String[]> results) {
    // Add all children paths to results
    // Run this message on all children node, passing results
    Collection<TreeNode> children = getChildren();
    for (TreeNode child: children) {
      results.add(child.getPath());
      child.getAllPathsBelow(results);
    }
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  /**
   * Returns a live view of the map's values, not a copy.
   */
  public Collection<TreeNode> getChildren() {
    return children.values();
  }

  public TreeNode getChild(String name) {
    return children.get(name);
  }

  /**
   * Replaces any existing child with the same name.
   */
  public void addChild(TreeNode child) {
    children.put(child.getName(), child);
    child.setParent(this);
  }

  public void setParent(TreeNode parent) {
    this.parent = parent;
  }

  public String getName() {
    return name;
  }

  public String[] getPath() {
    return Arrays.copyOf(path, path.length);
  }

  public TreeNode getParent() {
    return this.parent;
  }

  @Override
  public String toString() {
    return "TreeNode with path: " + Arrays.toString(path);
  }

}
