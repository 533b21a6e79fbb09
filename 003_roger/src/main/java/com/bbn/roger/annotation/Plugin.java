package com.bbn.roger.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.atteo.classindex.IndexAnnotated;

/**
 * This annotation identifies {@link RogerIO} plugins that can be loaded from the plugin mechanism.
 *
 *
 * When creating plugins, if the classes are not indexed (for instance, if the plugin code is stored in a subproject of
 * this project) then you can use the atteo classindex plugin to create the file at
 * build time.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)

// The Plugin annotation is indexed by the ClassIndex library.
@IndexAnnotated
public @interface Plugin {

  /**
   * The author of the plugin
   *
   * @return the plugin author
   */
  String author() default "N/A";

  /**
   * The description of the plugin
   *
   * @return the plugin description
   */
  String description() default "N/A";

  /**
   * The version of the plugin
   *
   * @return the plugin version
   */
  String version() default "1.0.0";

  /**
   * The other plugins that this plugin depends on
   *
   * @return an array of the id's of other plugins that this plugin depends on
   */
  String[] dependencies() default {};
}
