package com.bbn.roger.storage;

/**
 * The store waits on valueChanged before making further changes, so implementations should return
 * quickly.
 */
public interface CommonStoreListener {
  /**
   * True if the listener is interested in all children of the key it registered with.
   */
  public boolean registerForSubKeys();

  /**
   * Gets updated when the value associated with a given key path changes. NOTE: This is a
   * synchronous call. CommonStore will not make further changes until this method completes.
   *
   * @param newValue the new value referred to by the listened key
   * @param keys array of {@link String}s comprising the keys used
   */
  public void valueChanged(Object newValue, String... keys);
}
