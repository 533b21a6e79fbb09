package com.bbn.roger.storage;

import com.bbn.roger.avro.message.Point;
import com.bbn.roger.avro.message.Rect;

import java.net.URI;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import javax.activation.MimeType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TreeCommonStore implements CommonStore {

  private static final Logger LOGGER = LoggerFactory.getLogger(TreeCommonStore.class);
  private final Tree backingTree;
  /**
   * Keyed by Arrays.toString of the path, e.g. {"a", "b"} becomes "[a, b]". The lists are
   * CopyOnWriteArrayLists.
   */
  private final ConcurrentMap<String, List<CommonStoreListener>> listeners;

  public TreeCommonStore() {
    // No fullPath is passed, so the root's path is empty and every other node's path equals its
    // key.
    TreeNode root = new TreeNode("root", "root");
    backingTree = new Tree(root);
    listeners =  new ConcurrentHashMap<>();
  }

  /**
   * Creates nodes for key[path.length..] below deepestExistingNode, whose path must be a prefix of
   * key. Example: deepest [a] and key {a, b, c} create [a, b] then [a, b, c] and return the last.
   * With nothing to add it returns deepestExistingNode.
   */
  private TreeNode makeNewNodeUpdatingListeners(TreeNode deepestExistingNode, String... key) {
    // Make new nodes between deepestNode and where the value will be stored
    String[] path = deepestExistingNode.getPath();
    List<String> pathBuilder = new ArrayList<>();
    for (String pathElement : path) {
      pathBuilder.add(pathElement);
    }

    // Only the deepest existing node's list is consulted; subkey listeners of higher ancestors
    // reach the new nodes only through entries already in this list.
    List<CommonStoreListener> deepestNodeListeners = listeners.get(Arrays.toString(path));
    // Create the list of listeners which we will reuse for each new node.
    // Only listeners that registered for subkeys need this treatment
    List<CommonStoreListener> listenersForNewNode = null;
    if (deepestNodeListeners != null && !deepestNodeListeners.isEmpty()) {
      listenersForNewNode = deepestNodeListeners.stream()
                                                         .filter(listener -> listener.registerForSubKeys())
                                                         .collect(Collectors.toList());
    }
    // Don't waste resources if we don't have to
    boolean haveListeners = !(listenersForNewNode == null || listenersForNewNode.isEmpty());
    TreeNode parent = deepestExistingNode;
    while (pathBuilder.size() < key.length) {
      String partToAdd = key[pathBuilder.size()];
      pathBuilder.add(partToAdd);
      String[] currentKey = pathBuilder.toArray(new String[pathBuilder.size()]);
      TreeNode newNode = new TreeNode(partToAdd, null, currentKey);
      parent.addChild(newNode);
      if (haveListeners) {
        // Each new node gets its own copy of the list
        List<CommonStoreListener> listenersCopy = new CopyOnWriteArrayList<>();
        // Separate copies keep a later registration on one key from showing up on its siblings.
        // merge adds the copy to any list already stored under the new key.
        listenersCopy.addAll(listenersForNewNode);
        listeners.merge(Arrays.toString(currentKey), listenersCopy, (existing, copy) -> {
          existing.addAll(copy);
          return existing;
        });
      }
      parent = newNode;
    }
    return parent;
  }
  /**
   * This method will either add on a preexisting node or into a series of non-existant nodes
   *
   * @param value
   * @param key
   */
  private void storeAndUpdateListeners(Object value, String... key) {
    // Look up path.. if it is there, assign value to the last node and be done
    // If path is not there, fill in subpath as far as it exists, and then make new nodes with value
    //   only assigned to node at the end of the path
    Pair<TreeNode, Boolean> pair = backingTree.getDeepestNode(key); // TODO: This may be a performance bottleneck.  Look into reducing extra work we do here
    // getDeepestNode and findNode walk the same path, and when it exists both reach the same node.
    Boolean nodeExists = pair.getRight();
    TreeNode node = null;
    if (nodeExists) {
      node = backingTree.findNode(key);
    } else {
      node = makeNewNodeUpdatingListeners(pair.getLeft(), key);
    }
    // Only the write is locked; listeners run after the lock is released, on the calling thread.
    synchronized (node) {
      node.setValue(value);
    }
    notifyListeners(value, key);
  }

  /**
   * The lock is held across read, func and write, so concurrent atomicUpdate calls on one node
   * don't lose updates. Missing nodes are created with null values, so func may receive null.
   */
  public void atomicUpdate(UnaryOperator func, String... key) {
    // TODO: Replace this method with atomicUpdate(Node->Node) ?
    Pair<TreeNode, Boolean> pair = backingTree.getDeepestNode(key);
    TreeNode node = pair.getRight() ? backingTree.findNode(key) : makeNewNodeUpdatingListeners(pair.getLeft(), key);
    Object val = null;
    // Atomic update, synchronize on node while reading and changing the value
    synchronized (node) {
      val = func.apply(node.getValue());
      // A disallowed result throws before setValue, so the old value stays.
      if (!isAllowedType(val)) {
        throw new RuntimeException("Unallowed result of atomic update function. " + val.getClass().getName() + " is not an allowed type");
      }
      node.setValue(val);
    }
    notifyListeners(val, key);
  }

  /**
   * Only the list stored under this exact key is called, in registration order; subkey listeners
   * reach here only through entries copied into this key's list.
   */
  private void notifyListeners(Object value, String... key) {
    String strKey = Arrays.toString(key);
    List<CommonStoreListener> keyListeners = listeners.get(strKey);
    if (keyListeners != null) {
      for (CommonStoreListener listener : keyListeners) {
        listener.valueChanged(value, key);
      }
    }
  }

  @Override
  public Object retrieveValue(String... key) {
    // An empty key gives the root's value. Null means either no node or a node without a value.
    TreeNode node = backingTree.findNode(key);

    // TODO: Which do we prefer, return null if no value found at the node, or throw a ValueNotFound exception?
    if (node == null) {
      return null;
    }
    return node.getValue();
  }

  public Object retrieveValueUsingDelimiter(String key, String regexDelimiter) {
    // The delimiter is a regex, so "." must be escaped: "a.b" with "\\." gives {a, b}. Trailing
    // empty parts are dropped.
    return retrieveValue(key.split(regexDelimiter));
  }

  public void registerListener(CommonStoreListener listener, String... key) {
    // Add listener to keys map for the given key
    List<CommonStoreListener> keyListeners = listeners.computeIfAbsent(Arrays.toString(key), k -> new CopyOnWriteArrayList<>());
    // TODO: These code blocks exist in two methods, make it so it was only one time, code in atomic
    //       would like there to be a method which returns the list so we can loop on it
    keyListeners.add(listener);

    // For all keys below the new key change that key to include this listener if listener wants us to.
    //   So that that key knows this listener is listening to it (by including key in the list), for updates
    if (listener.registerForSubKeys()) {
      // Only paths existing now get the listener; nodes created later pick it up in
      // makeNewNodeUpdatingListeners.
      List<String[]> pathsBelowNode = new ArrayList<>();
      Pair<TreeNode, Boolean> pair = backingTree.getDeepestNode(key);
      if (pair.getRight()) {
        pair.getLeft().getAllPathsBelow(pathsBelowNode);
        for (String[] path : pathsBelowNode) {
          List<CommonStoreListener> pathListeners = listeners.computeIfAbsent(Arrays.toString(path), k -> new CopyOnWriteArrayList<>());
          pathListeners.add(listener);
        }
      } else {
        // TODO: Do we really need to make new node here?  Shouldn't we just keep listeners map with all
        //  listeners all the way through (if allowed)
        makeNewNodeUpdatingListeners(pair.getLeft(), key);
      }
    }

    LOGGER.debug("Added listener {} for key {}. Current listeners: {}", listener, key, listeners);
  }

  @Override
  public List<String> getSubKeys(String... parentKey) {
    // Null when the parent key has no node, an empty list when it has no children; order follows
    // HashMap iteration.
    List<String> results = null;
    TreeNode node = backingTree.findNode(parentKey);
    if (node != null) {
      results = node.getChildren().stream().map(TreeNode::getName).collect(Collectors.toList());
    }

    return results;
  }

  @Override
  public Object removeValueForKey(String... key) {
    // This code is not fully thread safe; it should only be used while no other threads are
    //    working on the store.
    if (key == null || key.length == 0) {
      return null;
    }

    TreeNode node = backingTree.findNode(key);
    if (node == null) {
      return null;
    }
    // TODO: Should we null out the key's node or actually remove it (having trouble with the typing
    //  sometimes this returns string[] sometimes it returns string
    Object oldValue = node.getValue();
    // The node stays in the tree; only its value is nulled, and listeners receive null.
    synchronized (node) {
      node.setValue(null);
    }
    notifyListeners(null, key);

    return oldValue;
  }

  /**
   * null fails every instanceof check, so it is not an allowed type.
   */
  private boolean isAllowedType(Object object) {
    boolean possibleException = object instanceof String || object instanceof Number || object instanceof Boolean || object instanceof Byte || object instanceof URI || object instanceof Point || object instanceof Rect || object instanceof ZonedDateTime || object instanceof MimeType;

    possibleException = possibleException || object instanceof String[] || object instanceof Number[] || object instanceof Boolean[] || object instanceof Byte[] || object instanceof URI[] || object instanceof Point[] || object instanceof Rect[] || object instanceof ZonedDateTime[] || object instanceof MimeType[];

    return possibleException;
  }

  public void storeValue(String value, String... key) {
    storeAndUpdateListeners(value, key);
  }

  public void storeValue(String[] value, String... key) {
    storeAndUpdateListeners(value, key);
  }

  @Override
  public void storeValue(Number value, String... key) {
    storeAndUpdateListeners(value, key);
  }

  public void storeValue(Number[] value, String... key) {
    storeAndUpdateListeners(value, key);
  }

  public void storeValue(byte value, String... key) {
    storeAndUpdateListeners(value, key);
  }

  public void storeValue(byte[] value, String... key) {
    storeAndUpdateListeners(value, key);
  }

  @Override
  public void storeValue(Boolean value, String... key) {
    storeAndUpdateListeners(value, key);
  }

  public void storeValue(Boolean[] value, String... key) {
    storeAndUpdateListeners(value, key);
  }

  public void storeValue(Point value, String... key) {
    storeAndUpdateListeners(value, key);
  }
  public void storeValue(Point[] value, String... key) {
    storeAndUpdateListeners(value, key);
  }

  public void storeValue(Rect value, String... key) {
    storeAndUpdateListeners(value, key);
  }

  public void storeValue(Rect[] value, String... key) {
    storeAndUpdateListeners(value, key);
  }

  public void storeValue(ZonedDateTime value, String... key) {
    storeAndUpdateListeners(value, key);
  }

  public void storeValue(ZonedDateTime[] value, String... key) {
    storeAndUpdateListeners(value, key);
  }

  public void storeValue(URI value, String... key) {
    storeAndUpdateListeners(value, key);
  }

  public void storeValue(URI[] value, String... key) {
    storeAndUpdateListeners(value, key);
  }

  public void storeValue(MimeType value, String... key) {
    storeAndUpdateListeners(value, key);
  }

  public void storeValue(MimeType[] value, String... key) {
    storeAndUpdateListeners(value, key);
  }
}
