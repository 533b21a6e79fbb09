package com.bbn.roger.plugin;

/**
 * This is plugin interface is for plugins that need to start threads or timers.
 * It also provides an interface for shutting down the plugin.
 *
 * If you have a special shutdown routine that shuts down your plugin only
 * (e.g. during a a reconfigure() call.) then you may also want to call that
 * routine from this plugin's shutdown() method to ensure plugins are properly
 * shutdown.
 *
 */
public interface StartablePlugin extends Plugin {

  /**
   * This method should start any necessary threads or timers.
   */
  void start();

  /**
   * This method should stop any threads or timers managed by this plugin. A shutdown
   * may be called on the plugin afterwards.
   */
  void stop();

  /**
   * This method is called when all plugins are taken down during shutdown. It should
   * shutdown the plugin thread(s) as well as any state that is being managed by the plugin.
   * @throws InterruptedException Thrown if a plugin gets interrupt signal.
   */
  default void shutdown() throws InterruptedException {
  }

  /**
   * Reports whether the plugin's threads or timers are running. Implementations keep this flag
   * themselves, since the interface holds no state and shutdown() does nothing by default.
   */
  boolean isStarted();
}
