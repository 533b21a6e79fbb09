package com.bbn.roger.storage;

import java.util.Arrays;

/**
 * Class for handling building and traversing a tree
 *
 */
public class Tree {
  private final TreeNode root;

  private static class NodeHolder {
    private TreeNode node;
    public void set(TreeNode newNode) {
      this.node = newNode;
    }

    public TreeNode get() {
      return this.node;
    }
  }

  public Tree(TreeNode root) {
    this.root = root;
  }

  /**
   * Walks one name per step from the root; the root's own name is not part of the path. A null or
   * empty path gives the root, and any missing step makes the result null.
   */
  public TreeNode findNode(String... path) {
    if (path == null || path.length == 0) {
      return root;
    }
    // Use NodeHolder because you can't modify variable declared outside lambda from within
    NodeHolder curNode = new NodeHolder();
    curNode.set(root);
    Arrays.stream(path).forEachOrdered(pathElement -> {
      if (curNode.get() != null) {
        curNode.set(curNode.get().getChild(pathElement));
      }
    });
    return curNode.get();
  }

  // Returns a node and whether or not that node exists.
  //  If path is non-empty, will return the deepest non-null node and whether or not that node is the complete path
  //  If path is empty, will return <root, true>
  public Pair<TreeNode, Boolean> getDeepestNode(String... path) {
    if (path == null || path.length == 0) {
      return new Pair<TreeNode, Boolean>(root, true);
    }

    NodeHolder curNode = new NodeHolder();
    curNode.set(root);
    // The root must be non-null. Example: with a/b in the tree, {a, b, c} gives <b, false>.
    for (String pathElement : path) {
      if (curNode.get().getChild(pathElement) == null) {
        return new Pair<TreeNode, Boolean>(curNode.node, false);
      }
      curNode.set(curNode.get().getChild(pathElement));
    }
    return new Pair<TreeNode, Boolean>(curNode.node, true);
  }

  /**
   * Missing nodes along the path are created with null values, so this never returns null for a
   * non-null root.
   */
  public TreeNode findOrCreateNode(String... path) {
    if (path == null || path.length == 0) {
      return root;
    }
    NodeHolder curNode = new NodeHolder();
    curNode.set(root);
    Arrays.stream(path).forEachOrdered(pathElement -> {
      // The copyOf prefix relies on a node's path length equalling its depth, which holds when the
      // root's path is empty. Under [a] for {a, b, c}, copyOf(path, 2) is {a, b}.
      if (curNode.get().getChild(pathElement) == null) {
        // The new node's path is the prefix of the requested path up to its own depth
        curNode.get().addChild(new TreeNode(pathElement, null, Arrays.copyOf(path, curNode.get().getPath().length + 1)));
      }
      curNode.set(curNode.get().getChild(pathElement));
    });
    return curNode.get();
  }

  public TreeNode findParentNode(String... path) {
    // Returns null for the root, an empty path and a missing path. TreeNode does not override
    // equals, so the check below compares identity.
    TreeNode node = findNode(path);
    // Do we have to check if node is the *same* node as root (or is .equals() good enough?)
    if (node == null || node.equals(root)) {
      return null;
    }
    return node.getParent();
  }

  public TreeNode getRoot() {
    return root;
  }

  /**
   * This method is most useful for debugging or if you just want to look at the tree fully expanded
   */
  @Override
  public String toString() {
    StringBuilder stringB = new StringBuilder();
    // Every node prints at the same single-tab indent regardless of depth, and sibling order
    // follows HashMap iteration.
    stringB.append(root).append("\n\t");
    addChildrenToStringBuilder(stringB, root);
    return stringB.toString();
  }

  private void addChildrenToStringBuilder(StringBuilder stringBuilder, TreeNode node) {
    for (TreeNode child : node.getChildren()) {
      stringBuilder.append(child);
      stringBuilder.append("\n\t");
      addChildrenToStringBuilder(stringBuilder, child);
    }
  }

  public static void main(String[] args) {
  }
}
