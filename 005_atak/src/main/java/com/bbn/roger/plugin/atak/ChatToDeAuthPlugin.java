package com.bbn.roger.plugin.atak;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.cot.CotEventContainer;
import com.bbn.roger.cot.CotParser;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.message.StringPayload;
import com.bbn.roger.plugin.BasePlugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.exception.AbstractPluginException;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.exception.TransformFailedException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rewrites a CoT chat whose remarks read "command:callsign,callsign" into an event whose detail
 * holds only an emergency element and one contact per callsign. Events that do not qualify are
 * left unchanged.
 */
@Plugin(
  author = "BBN ROGER Team",
  description = "This plug-in transforms CoT chat messages of a certain form into structured " +
    "CoT messages for use with IHMC's A&A server",
  dependencies = {
    "cot.jar", "dom4j-2.0.0.jar", "jaxen-1.1.6.jar", // for cot parsing
    "slf4j-api-1.7.21.jar", "logback-classic-1.1.7.jar", "logback-core-1.1.7.jar",
    "commons-logging-1.2.jar", "log4j-over-slf4j-1.7.13.jar"
  }
)
public class ChatToDeAuthPlugin implements BasePlugin
{
  
  //Constants for configuration keys
  private static final String CODE_WORD_KEY = "codeword";
  
  // Plug-in attribute descriptions
  private static final Set<AttributeDescription> REQ_MSG_ATTRS = new HashSet<>();
  private static final Set<AttributeDescription> GEN_MSG_ATTRS = new HashSet<>();
  private static final Set<AttributeDescription> CONFIG_ATTRS = new HashSet<>();

  private static final PluginGoal[] GOALS = new PluginGoal[]{
    PluginGoal.TRANSFORM_PAYLOAD
  };
  
  //Logger
  private static final Logger LOGGER = LoggerFactory.getLogger(ChatToDeAuthPlugin.class);
  
  static {
    REQ_MSG_ATTRS.add(new AttributeDescription(
      CODE_WORD_KEY,
      "A code word used to authorize that commands sent to this plug-in are authorized.",
      false,
      String.class,
      false));
  }
  
  //Configuration Fields
  private String codeWord; //A "secret" keyword to authorize the command being sent to this plug-in

  @Override
  public boolean isApplicableTo(Message message) throws MalformedMetadataException
  {
    // we basically parse any type that is represented by a string
    return message.getPayload() instanceof StringPayload;
  }

  @Override
  public Set<AttributeDescription> getRequiredMessageAttributes()
  {
    return REQ_MSG_ATTRS;
  }

  @Override
  public Set<AttributeDescription> getGeneratedMessageAttributes()
  {
    return GEN_MSG_ATTRS;
  }

  @Override
  public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap()
  {
    Map<Class<? extends Payload>, Class<? extends Payload>> map = new HashMap<>();
    map.put(StringPayload.class, StringPayload.class);
    return map;
  }

  @Override
  public PluginGoal[] getGoals()
  {
    return GOALS;
  }

  // A missing codeword leaves the field null, which turns off the code word check in
  // handleMessage.
  @Override
  public void configure(Map<String, Object> configurationOptions, PluginContext context)
    throws InsufficientConfigurationException
  {
    //Load configuration values
    codeWord = (String)configurationOptions.getOrDefault(CODE_WORD_KEY, null);
  }

  @Override
  public void initialize() throws RogerInstantiationException
  {
    // nothing to do here, as there is no resource allocation/checks to perform
  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes()
  {
    return CONFIG_ATTRS;
  }

  @Override
  public void handleMessage(Message message) throws AbstractPluginException
  {
    // The cast relies on isApplicableTo admitting only StringPayload.
    String payload = ((StringPayload) message.getPayload()).getContent();

    CotEventContainer event = null;
    try {
      event = new CotEventContainer(CotParser.parse(payload, false));
    } catch (DocumentException e) {
      throw new TransformFailedException("Unable to parse input as CoT", e);
    }

    // Non-chat events keep their original payload, because it is never replaced.
    if (event.document().selectSingleNode("/event/detail/__chat") == null) {
      // check to see if we are dealing with a chat message at all, skip if not
      return;
    }

    // the stuff we care about is in the remarks.
    Node remarks = event.document().selectSingleNode("/event/detail/remarks");
    if (remarks == null) {
      return;
    }
    String chatContent = remarks.getText();

    // format is <cmd>:<args>
    int commandCompletionIndex = chatContent.indexOf(":") + 1;
    
    // indexOf returns -1 when there is no colon, so an index of 0 means no command was found. The
    // message passes through unchanged.
    if (commandCompletionIndex <= 0) {
      return;
    }
    
    // The command keeps its colon. For example, "[alpha]:b1, b2" gives command "[alpha]:" and
    // arguments " b1, b2".
    String command = chatContent.substring(0, commandCompletionIndex);
    String arguments =  chatContent.substring(commandCompletionIndex);
    
    //Bail out if we're configured with a code word and it isn't sent with the command or is wrong
    if (codeWord != null) { 
      // The code word is the text between the first '[' and the first ']' of the command, compared
      // ignoring case. If ']' comes before '[', the command is treated as having no code word.
      int codeWordStart = command.indexOf("[");
      int codeWordEnd = command.indexOf("]");
      
      if (codeWordStart < 0 || codeWordEnd < 0 || codeWordEnd < codeWordStart) {
        LOGGER.info("User submitted message without code word, but code word required for this configuration");
        return;
      }
      
      String submittedCodeWord = command.substring(codeWordStart + 1, codeWordEnd);
      
      if (!submittedCodeWord.equalsIgnoreCase(this.codeWord)) {
        LOGGER.info("User submitted message with invalid code word");
        return;
      }
    }
    
    // args are comma separated, so...
    String[] args = arguments.split(",");
    
    //Bail out if there are not arguments
    if (args.length == 0) {
      return;
    }
    
    // remove the remarks from the event
    ((Element)event.document().selectSingleNode("/event/detail")).clearContent();

    // use an <emergency> entry
    ((Element)event.document().selectSingleNode("/event/detail"))
      .addElement("emergency")
      .addAttribute("type", "CompromisedUnitsReport")
      .addText("CompromisedUnits-Alert");

    // generate contacts
    generateContactElements(command, args, (Element)event.document().selectSingleNode("/event/detail"));

    // set the new payload contents based on the cot document with remarks removed and elements/attributes added
    message.setPayload(new StringPayload(event.asXml()));
  }
  
  // Each callsign is trimmed. Trailing empty pieces are dropped by split, but "a,,b" yields a
  // contact with an empty callsign, and empty arguments yield one such contact.
  private void generateContactElements(String command, String[] args, Element element) {
    // no need for a wrapper, so we'll just append elements directly to the already built detail node 
    for(String arg: args)
      element
        .addElement("contact")
        .addAttribute("callsign", arg.trim());
  }
}
