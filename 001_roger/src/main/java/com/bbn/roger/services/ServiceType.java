/*
 * Pairs each kind of service with the AbstractService subclass that implements it and the plugin
 * interfaces that service accepts, both fixed when the enum constants are built. Callers read the
 * pair through getServiceClass and getPluginInterfaces. One interface can sit under several
 * constants; FilterPlugin, for example, is listed under both BaseService and SecurityService.
 */
package com.bbn.roger.services;

import com.bbn.roger.plugin.BasePlugin;
import com.bbn.roger.plugin.FilterPlugin;
import com.bbn.roger.plugin.GatewayChainingPlugin;
import com.bbn.roger.plugin.MessageDisposalPlugin;
import com.bbn.roger.plugin.Plugin;
import com.bbn.roger.plugin.background.CustomBackgroundPlugin;
import com.bbn.roger.plugin.background.ScheduledBackgroundPlugin;
import com.bbn.roger.plugin.datastore.DataStorePlugin;
import com.bbn.roger.plugin.disruption_tolerance.MessageSynchronizationPlugin;
import com.bbn.roger.plugin.disruption_tolerance.SelfSchedulingPlugin;
import com.bbn.roger.plugin.event.EventListenerPlugin;
import com.bbn.roger.plugin.io.NetworkCommunicationPlugin;
import com.bbn.roger.plugin.io.api.ProgrammaticInputPlugin;
import com.bbn.roger.plugin.io.api.ProgrammaticOutputPlugin;
import com.bbn.roger.plugin.pipeline.QueuePlugin;
import com.bbn.roger.plugin.security.AuthorizationPlugin;
import com.bbn.roger.plugin.security.ValidationPlugin;
import com.bbn.roger.plugin.serialization.Serializer;
import com.bbn.roger.plugin.ui.UIPlugin;
import com.bbn.roger.services.disruption_tolerance.DisruptionToleranceService;
import com.bbn.roger.services.io.NetworkCommunicationService;
import com.bbn.roger.services.periodic.BackgroundService;
import com.bbn.roger.services.security.SecurityService;
import com.bbn.roger.services.serialization.SerializationService;

import java.util.Arrays;
import java.util.List;

/**
 * Enum for exposing the service class and the list of plugin interfaces associated with each service type
 *
 */
public enum ServiceType {
  /**
   * The first argument is the service class; every argument after it is an accepted plugin
   * interface.
   */
  BaseService(BaseService.class, FilterPlugin.class, BasePlugin.class,
      MessageDisposalPlugin.class, QueuePlugin.class),
  NetworkCommunication(NetworkCommunicationService.class,
      NetworkCommunicationPlugin.class),
  SecurityService(com.bbn.roger.services.security.SecurityService.class,
      AuthorizationPlugin.class, FilterPlugin.class, ValidationPlugin.class),
  /**
   * SynchronizationService only configures plugins whose one goal is MESSAGE_SYNC and that
   * implement MessageSynchronizationPlugin.
   */
  SynchronizationService(SynchronizationService.class,
      MessageSynchronizationPlugin.class),
  DisruptionTolerance(DisruptionToleranceService.class,
      SelfSchedulingPlugin.class),
  /**
   * UIService refuses any plugin that is neither a ServletUIPlugin nor a SpringUIPlugin, although
   * only UIPlugin is listed here.
   */
  UIService(com.bbn.roger.services.UIService.class, UIPlugin.class),
  BackgroundService(com.bbn.roger.services.periodic.BackgroundService.class,
      ScheduledBackgroundPlugin.class, CustomBackgroundPlugin.class),
  /**
   * Besides DataStorePlugin, this entry accepts the root Plugin interface.
   */
  UtilityService(
      com.bbn.roger.services.UtilityService.class,
      DataStorePlugin.class,
      Plugin.class
  ),
  SerializationService(SerializationService.class, Serializer.class),
  ProgrammaticService(com.bbn.roger.services.ProgrammaticService.class,
      ProgrammaticInputPlugin.class, ProgrammaticOutputPlugin.class),
  EventListenerService(com.bbn.roger.services.EventListenerService.class, EventListenerPlugin.class),
  GatewayChainingService(
      GatewayChainingService.class,
      GatewayChainingPlugin.class
  );

  private List<Class> pluginTypes;
  private Class<? extends AbstractService> serviceClass;

  /**
   * The varargs keep the plugin interfaces in the order they are written.
   */
  ServiceType(Class<? extends AbstractService> serviceClass, Class... types) {
    this.serviceClass = serviceClass;
    // Arrays.asList returns a fixed-size view of the varargs array, so callers of
    // getPluginInterfaces cannot add or remove entries.
    this.pluginTypes = Arrays.asList(types);
  }

  public List<Class> getPluginInterfaces() {
    return pluginTypes;
  }

  public Class<? extends AbstractService> getServiceClass() {
    return serviceClass;
  }
}
