package com.bbn.roger;

import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MultiException;
import com.bbn.roger.plugin.exception.PluginLoaderException;
import com.bbn.roger.plugin.exception.RequiredPluginNotFoundException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.io.api.MessageCallback;
import com.bbn.roger.plugin.io.api.MessageCreator;
import com.bbn.roger.plugin.io.api.ProgrammaticInputPlugin;
import com.bbn.roger.plugin.io.api.ProgrammaticOutputPlugin;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Map;

/**
 * Entry point of a Roger gateway. POJO messages pass through an adapter to named output plugins,
 * and named input plugins feed messages in. Call configureAndInitializeComponents before start.
 * Registering a plugin under a name already in use replaces the earlier plugin. Threads of plugins
 * added through addOutputPlugin or addInputPlugin belong to the caller, and stop leaves them
 * running. Before calling start again after stop, check isStarted. A failing output callback
 * surfaces to the caller of addMessage.
 */
public interface Gateway {

  /**
   * Add an {@link OutputPlugin} to this Gateway at runtime. You should use this method to dynamically add or remove
   * output plugins at runtime. If instead you'd like to have them configured in a config file, specify properties with
   * "gateway.output.plugins".
   * 
   * @param name
   *          Unique name for this required output plugin. The outputSelector property to addMessage uses names to
   *          select which outputs to publish new messages to. If there is already an output plugin registered with this
   *          name, it will be replaced.
   * @param callback
   *          a MessageCallback reference
   */
  void addOutputPlugin(String name, MessageCallback callback);

  /**
   * Adds an input plugin to this Gateway at runtime. You should use this method to dynamically add or remove input
   * plugins at runtime. If instead you'd like to have them configured in a config file, specify properties with
   * "gateway.input.plugins".
   * <p>
   * If there is already an input plugin with this name, it will be replaced.
   * 
   * @param name
   *          Name for this input plugin (used to identify messages received from this plugin to adapters)
   * @param messageCreator
   *          The MessageCreator implementation for this plugin
   */
  <T> void addInputPlugin(String name, MessageCreator<T> messageCreator);

  /**
   * Adds a message to the adapter and Gateway. Messages are specified as POJOs.
   * <p>
   * The message will be sent through the adapter (where it will be converted to a generic message record) and then
   * delivered to all required output plugins, plus any optional output plugins that are in the outputSelector.
   * <p>
   * If the MessageCallback for an output throws an exception, this method will throw the exception.
   * 
   * @param name
   *          The name of the message type
   * @param message
   *          The message
   */
  <T> void addMessage(String name, T message);

  /**
   * Adds a message to the adapter and Gateway. Messages are specified as POJOs.
   * <p>
   * The message will be sent through the adapter (where it will be converted to a generic message record) and then
   * delivered to all required output plugins, plus any optional output plugins that are in the {@code outputSelector}.
   * <p>
   * If the implementation of the {@code MessageCallback} for an output throws an exception, this method will throw the
   * exception.
   * 
   * @param name
   *          The name of the message type
   * @param message
   *          The message
   * @param headers
   *          Headers to attach to the message
   */
  <T> void addMessage(String name, T message, Map<String, Object> headers);

  /**
   * Load a configuration file.
   * 
   * @param configurationFile
   * @throws IOException
   * @see #configureAndInitializeComponents()
   */
  void loadConfigurationFile(String configurationFile) throws IOException;

  /**
   * Configures (if required) and initializes the {@link Component}s which this {@link Gateway} uses. The components can
   * be configured ( {@link Configurable} ) and initialized ( {@link Initializable} ) in any order, so the
   * initialization step first configures the {@link Component} and then runs pending initialization.
   *
   * @throws ClassNotFoundException
   * @throws SecurityException
   * @throws RogerInstantiationException
   * @throws RequiredPluginNotFoundException
   * @throws IOException
   * @throws PluginLoaderException
   * @throws IllegalAccessException
   * @throws InstantiationException
   * @throws InsufficientConfigurationException
   * @throws MultiException
   * @throws URISyntaxException
   */
  void configureAndInitializeComponents()
      throws InsufficientConfigurationException, ClassNotFoundException, InstantiationException, IllegalAccessException,
      PluginLoaderException, IOException, RequiredPluginNotFoundException, RogerInstantiationException,
      SecurityException, MultiException, URISyntaxException;

  /**
   * Adds programmatically configured {@link OutputPlugin}s. Note that {@link OutputPlugin}s can also be configured
   * using configuration properties (<code>gateway.output.plugins</code>).
   *
   * The {@link ProgrammaticOutputPlugin}s can be configured ( {@link Configurable} ) and initialized (
   * {@link Initializable} ).
   *
   * @param outputPlugins the {@link ProgrammaticOutputPlugin}s to add
   *
   * @throws InstantiationException
   * @throws InsufficientConfigurationException
   */
  void addConfiguredOutputPlugins(Map<String, ProgrammaticOutputPlugin> outputPlugins)
      throws InsufficientConfigurationException, InstantiationException;

  /**
   * Adds programmatically configured {@link InputPlugin}s. Note that {@link InputPlugin}s can also be configured
   * using configuration properties (<code>gateway.input.plugins</code>).
   *
   * The {@link ProgrammaticInputPlugin}s can be configured ( {@link Configurable} ) and initialized (
   * {@link Initializable} ).
   *
   * @param inputPlugins the {@link ProgrammaticInputPlugin}s to add
   *
   * @throws InsufficientConfigurationException
   */
  void addConfiguredInputPlugins(Map<String, ProgrammaticInputPlugin<?>> inputPlugins)
      throws InsufficientConfigurationException;

  /**
   * Starts data publication, specifically starts the message delivery thread in adapter, and
   * attempts to start (if its not started) all the {@link Startable} {@link Component}s.
   * Ensure that the components are configured and initialized by calling
   * {@link Gateway#configureAndInitializeComponents()}.
   *
   * @throws RogerInstantiationException
   */
  void start() throws RogerInstantiationException;

  /**
   * Stops data publication.
   * <p>
   * This method will stop any output plugin threads which the Gateway owns (versus dynamically added output plugin
   * based on properties like "gateway.output.plugins".) If you dynamically added output plugins via addOutputPlugin,
   * you need to stop any threads they own in your own code. Otherwise Roger may hang waiting for them to stop.
   * <p>
   * Besides stopping output plugin threads, this method also stops any input plugin threads configured from Gateway
   * properties. If your app added any input plugins dynamically (like via addInputPlugin), your code needs to stop them
   * itself. Otherwise Roger may hang waiting for them to stop.
   * <p>
   * While you can restart the Gateway after calling this method by calling start, when you do want to do that, you must
   * also check the result of {@link Gateway#isStarted()} after this method call and before the {@link Gateway#start()}
   * method call.
   */
  void stop();

  /**
   * Returns {@code true} if the publication threads of {@link Startable} {@link Component}s and the {@link Adapter}
   * are currently running. Returns {@code false} otherwise.
   *
   * @return {@code true} if the publication threads are currently running, {@code false} otherwise
   */
  boolean isStarted();

  /**
   * Shut down the roger adapter and gateway completely.
   */
  void shutdown();

  /**
   * Returns true if the gateway is shutdown, false otherwise.
   *
   * @return true if the gateway is shutdown, false otherwise
   */
  boolean isShutdown();
}
