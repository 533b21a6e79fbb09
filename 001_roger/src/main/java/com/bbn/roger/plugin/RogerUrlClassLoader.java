package com.bbn.roger.plugin;

import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLStreamHandlerFactory;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Used for Dynamically adding URLs to Existing ClassLoaders.
 *
 * <p>
 * This class allows us to add URLs to an existing ClassLoader without having to create a new class loader.
 */
public class RogerUrlClassLoader extends URLClassLoader {

  public RogerUrlClassLoader(final URL... urls) {
    super(urls);
  }

  public RogerUrlClassLoader(final URL[] urls, final ClassLoader parent) {
    super(urls, parent);
  }

  public RogerUrlClassLoader(final URL[] urls, final ClassLoader parent, final URLStreamHandlerFactory factory) {
    super(urls, parent, factory);
  }

  /**
   * Public instead of protected, so callers can extend the search path. A URL already present, by
   * URL.equals, is not added again.
   */
  @Override
  public void addURL(final URL url) {
    final List<URL> currentURLS = Arrays.asList(super.getURLs());
    if (!currentURLS.contains(url)) {
      super.addURL(url);
    }
  }

  public void addURLs(final Collection<URL> urls) {
    // The snapshot is taken once before the loop. Repeats inside the given collection are
    // therefore not caught against one another.
    final List<URL> currentURLS = Arrays.asList(super.getURLs());
    for (final URL url : urls) {
      if (!currentURLS.contains(url)) {
        super.addURL(url);
      }
    }
  }
}
