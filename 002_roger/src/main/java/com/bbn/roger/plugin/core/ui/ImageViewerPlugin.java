package com.bbn.roger.plugin.core.ui;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.Message;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.core.datastore.QueryMongoDBForImageViewerPlugin;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.serialization.SerializationException;
import com.bbn.roger.plugin.ui.ServletUIPlugin;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * @see QueryMongoDBForImageViewerPlugin
 */

@Plugin(description = "Used with QueryMongoDBForImageViewerPlugin to view images in a mongo datastore.")
public class ImageViewerPlugin implements ServletUIPlugin {
  /**
   * The same static set is returned to callers of getConfigurationAttributes and is shared by
   * every instance.
   */
  private final static Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<>();

  /*
   * Attribute names expected in mapping. See
   * {@link QueryMongoDBForImageViewerPlugin}
   */

  public static final String USER_ATTR_NAME = "user";
  public static final String PASSWORD_ATTR_NAME = "password";
  public static final String DB_NAME_ATTR_NAME = "dbname";
  public static final String DB_HOST_ATTR_NAME = "dbhost";
  public static final String DB_PORT_ATTR_NAME = "dbport";
  public static final String VIEWER_TITLE_ATTR_NAME = "title";

  private static final String BASE_URL_PATH = "/imageViewer/";

  private static String servletURLPath = "/imageViewer/query";
  private final static String FILE_PATH = ImageViewerPlugin.class.getClassLoader().getResource("www").toExternalForm();
  private static final String FILE_URL_PATH = "/imageViewer/files/";
  private static final String DEFAULT_TITLE = "ROGER Gateway Image Viewer";

  // static initializer constructs the Set of configuration attribute
  // descriptions
  static {
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(USER_ATTR_NAME,
            "username that is used to connect to database", false, String.class, false));
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(PASSWORD_ATTR_NAME,
            "password that is used to connect to database", false, String.class, false));
    // Name, host and port are required, and the port must be an Integer.
    CONFIGURATION_ATTRIBUTES
            .add(new AttributeDescription(DB_NAME_ATTR_NAME, "database name", true, String.class, false));
    CONFIGURATION_ATTRIBUTES
            .add(new AttributeDescription(DB_HOST_ATTR_NAME, "database host", true, String.class, false));
    CONFIGURATION_ATTRIBUTES
            .add(new AttributeDescription(DB_PORT_ATTR_NAME, "database port", true, Integer.class, false));
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(VIEWER_TITLE_ATTR_NAME,
            "title to display at top of ImageViewer Webpage", false, String.class, false));
  }

  private PluginContext pluginContext;
  private QueryMongoDBForImageViewerPlugin queryDB;
  private String title;

  @Override
  public void init(ServletConfig config) throws ServletException {

  }

  @Override
  public ServletConfig getServletConfig() {
    // Always null, since init ignores the ServletConfig it receives.
    return null;
  }

  @Override
  public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
    // Number of image cells per table row.
    int numberOfColumns = 5;

    // Published on every request, including each single-image fetch made by the img tags on the
    // listing page.
    pluginContext.getDefaultEventManager().publishEvent("Reporting service accessed",
            new String[] { "com", "bbn", "roger", "ui" });
    // retrieve the file name parameter
    String image = ((HttpServletRequest) req).getParameter("image");
    // if image string is null, then it shows the images we have on file
    if (image == null) {
      // get list of images that are referenced in mongodb using query plugin
      List<String> results = queryDB.queryAll();

      // if we have results to show...
      if (!results.isEmpty()) {
        StringBuilder stringBuilder = new StringBuilder(1000)
                .append("<html>\n" + "\t<body><h1 align=\"center\">").append(title)
                .append("</h1>\n" + "\t\t<table border=\"1\">\n");
        // Declared outside the loop so that it still equals results.size() after the loop, for the
        // row check below.
        int index = 0;

        // iterate over all results
        for (index = 0; index < results.size(); index++) {
          // start a new row every numberOfColumns cells
          if (index % numberOfColumns == 0) {
            stringBuilder.append("\t\t\t<tr>\n");
          }
          // fill in the image links and display image in a clickable cell
          String link = escapeHtml("query?image=" + URLEncoder.encode(results.get(index), "UTF-8"));
          stringBuilder.append("\t\t\t\t<td><a href=\"" + link + "\"><img src=\"" + link
                  + "\" style=\"height:200px;width:200px;\"> </a> </td>\n");
          if ((index + 1) % numberOfColumns == 0) {
            stringBuilder.append("\t\t\t</tr>\n");
          }
        }
        // close the last row if it is incomplete
        if (index % numberOfColumns != 0) {
          stringBuilder.append("\t\t\t</tr>\n");
        }
        // finish html code and write to output stream
        stringBuilder.append("\t\t</table>\n" + "\t</body>\n" + "</html>");
        res.getWriter().write(stringBuilder.toString());
      } else {
        // if nothing to output, write some filler text
        StringBuilder stringBuilder = new StringBuilder(100)
                .append("<html>\n" + "\t<body>\n" + "There is no image stored in database\n" + "\t</body>\n" + "</html>");
        res.getWriter().write(stringBuilder.toString());
      }
      // if image is specified, then we show that image in the image viewer
    } else {
      // SerializationException is wrapped so the failure fits the IOException allowed by service.
      try {
        // we search the DB, get the result message
        Message result = queryDB.get(image);
        // write out the payload bytes
        byte[] byteArray = result.getPayload().getBytes();
        res.getOutputStream().write(byteArray);
      } catch (SerializationException e) {
        throw new IOException(e);
      }
    }
  }

  // escapes characters that would break out of an html attribute value
  private static String escapeHtml(String text) {
    // "&" must be replaced first; otherwise the ampersands in the entities added later would be
    // escaped again. For example, a&b" becomes a&amp;b&quot;.
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
            .replace("'", "&#39;");
  }

  @Override
  public String getServletInfo() {
    return ImageViewerPlugin.class.getName();
  }

  @Override
  public void destroy() {
  }

  @Override
  public void configure(Map<String, Object> configurationOptions, PluginContext context)
          throws InsufficientConfigurationException {
    // constructs and configures the mongodb image query plugin
    queryDB = new QueryMongoDBForImageViewerPlugin();
    // If queryDB.configure throws, pluginContext is never assigned.
    queryDB.configure(configurationOptions, context);
    this.pluginContext = context;
    // retrieve title attribute
    if (configurationOptions.containsKey(VIEWER_TITLE_ATTR_NAME)) {
      title = (String) configurationOptions.get(VIEWER_TITLE_ATTR_NAME);
    } else {
      title = DEFAULT_TITLE;
    }
  }

  @Override
  public void initialize() throws RogerInstantiationException {
    // Requires configure to have run first, because queryDB is only created there.
    queryDB.initialize();
  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    return CONFIGURATION_ATTRIBUTES;
  }

  @Override
  public String getServletURLPath() {
    return servletURLPath;
  }

  @Override
  public String getBaseURLPath() {
    return BASE_URL_PATH;
  }

  @Override
  public String getFilesURLPath() {
    return FILE_URL_PATH;
  }

  @Override
  public String getFilesBaseDirectory() {
    return FILE_PATH;
  }

}
