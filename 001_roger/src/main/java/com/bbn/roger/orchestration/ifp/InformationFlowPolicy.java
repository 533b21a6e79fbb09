package com.bbn.roger.orchestration.ifp;

import com.bbn.roger.orchestration.pipeline.ServiceRequest;
import com.bbn.roger.orchestration.pipeline.ServiceRequestOperator;
import com.bbn.roger.plugin.Plugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginDescriptor;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.exception.RequiredPluginNotFoundException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.io.NetworkCommunicationPlugin;
import com.bbn.roger.plugin.security.ValidationPlugin;
import com.bbn.roger.policy.PolicyManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Defines the required steps needed to follow an <br>
 * {@link IFPDecisionNode} in order to forward a message appropriately <br>
 * in the Pipeline.
 */
public class InformationFlowPolicy
{

  private static final Logger LOGGER = LoggerFactory.getLogger(InformationFlowPolicy.class);

  /* The path on the classpath to the information flow policy schema */
  public static final String IFP_SCHEMA_FILE = "ifp.xsd";

  private static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";

  private static final String JAXP_SCHEMA_LANGUAGE =
      "http://java.sun.com/xml/jaxp/properties/schemaLanguage";

  private static final String JAXP_SCHEMA_SOURCE =
      "http://java.sun.com/xml/jaxp/properties/schemaSource";

  /**
   * Appended to "unrecognized element" errors, since schema validation should already have
   * rejected such elements.
   */
  private static final String SCHEMA_OUT_OF_SYNC =
      "\n Schema (ifp.xsd) likely out of sync with Java InformationFlowPolicy Class";

  /**
   * PluginGoals that are not allowed to be specified in the ifp.
   */
  private static final List<PluginGoal> CANNOT_SPECIFY_BY_GOAL =
      Arrays.asList(PluginGoal.QUEUE_IT_UP, PluginGoal.RETRY_SEND);

  /**
   * Null until initFromDocument parses a start node.
   */
  private IFPDecisionNode startNode;

  private TerminalNode terminalNode;

  private IFPDecisionNode retrySendNode;

  private IFPDecisionNode sendNode;

  /**
   * Keyed by random UUID; holds the terminal, retry send and send nodes plus every parsed
   * non-terminal node.
   */
  private final ConcurrentMap<UUID, IFPDecisionNode> nodeMap = new ConcurrentHashMap<>();

  /**
   * Keyed by a node's id attribute. Empty named nodes map to the shared terminal node, and a later
   * node with the same id replaces the earlier entry.
   */
  private final Map<String, IFPDecisionNode> namedNodeMap = new HashMap<>();

  /**
   * Function id to its request list. Each actionRef gets its own copy of the list, but the
   * ServiceRequest objects are shared.
   */
  private final Map<String, List<ServiceRequest>> abstractBranchActions = new HashMap<>();

  /**
   * This class is defined for catching, registering, and throwing appropriate exceptions <br> while
   * parsing the IFP document during the initialization step.
   */
  private static class SAXErrorHandler implements ErrorHandler
  {
    private static final Logger LOG = LoggerFactory.getLogger(SAXErrorHandler.class);

    /**
     * A missing system id is shown as "null" so the message still has the same shape.
     */
    private String getParseExceptionInfo(SAXParseException spe)
    {
      String systemId = spe.getSystemId();
      if (systemId == null)
      {
        systemId = "null";
      }
      String info =
          "URI=" + systemId + " Line=" + spe.getLineNumber() + ": " + spe.getMessage();
      return info;
    }

    /**
     * Warnings are only logged and parsing continues.
     */
    @Override public void warning(SAXParseException spe) throws SAXException
    {
      LOG.warn("Warning: " + getParseExceptionInfo(spe));
    }

    /**
     * The parser treats validation errors as recoverable, so throwing here is what makes a
     * document that breaks the schema fail.
     */
    @Override public void error(SAXParseException spe) throws SAXException
    {
      String message = "Error: " + getParseExceptionInfo(spe);
      throw new SAXException(message);
    }

    @Override public void fatalError(SAXParseException spe) throws SAXException
    {
      String message = "Fatal Error: " + getParseExceptionInfo(spe);
      throw new SAXException(message);
    }
  }

  /**
   * Must run after terminalNode is set, since its branch leads there. It is built from the
   * RETRY_SEND goal directly, which parseTask refuses in documents.
   */
  private IFPDecisionNode createRetrySendNode()
      throws RogerInstantiationException, IFPException
  {
    UUID uuid = UUID.randomUUID();
    List<ServiceRequest> retryRequest = new ArrayList<>();
    retryRequest.add(new ServiceRequest(new GoalTask(PluginGoal.RETRY_SEND)));
    return new NoChoiceNode(uuid, "retry send node",
        new BranchAction(terminalNode, retryRequest), false);
  }

  private IFPDecisionNode createSendNode()
      throws RogerInstantiationException, IFPException
  {
    UUID uuid = UUID.randomUUID();
    List<ServiceRequest> sendRequest = new ArrayList<>();
    sendRequest.add(new ServiceRequest(new GoalTask(PluginGoal.SEND)));
    return new NoChoiceNode(uuid, "send node", new BranchAction(terminalNode,
        sendRequest), false);
  }

  /**
   * Initializes the terminal, retry send and send nodes.
   *
   * @throws RogerInstantiationException When a Plugin cannot be initialized
   */
  public void init() throws RogerInstantiationException, IFPException
  {
    // Terminal node first: the retry send and send nodes both branch to it.
    UUID terminalUUID = UUID.randomUUID();
    terminalNode = new TerminalNode(terminalUUID);
    nodeMap.put(terminalUUID, terminalNode);

    retrySendNode = createRetrySendNode();
    nodeMap.putIfAbsent(retrySendNode.getID(), retrySendNode);

    sendNode = createSendNode();
    nodeMap.putIfAbsent(sendNode.getID(), sendNode);
  }

  /**
   * Initializes the {@link InformationFlowPolicy} by retrieving and parsing the IFP from the
   * specified configuration file with the provided fileOnDisk.
   *
   * @param filePath the path to the desired fileOnDisk to read
   * @param pluginContext A PluginContext used to ask the user to update any conflicts or error in
   * the given policy. Must not be null.
   * @throws URISyntaxException When issues arise while using the URI specified to initiate an IFP
   * parser.
   * @throws IFPException When the IFP is malformed and cannot be parsed properly.
   * @throws RogerInstantiationException When an error occurs while initializing the Plugins
   * specified in the IFP
   * @throws IOException When the specified fileOnDisk does not correspond to a valid fileOnDisk.
   * @throws RequiredPluginNotFoundException If plugin with PluginDescriptor does not exist in
   * PluginDescriptor
   * @throws InstantiationException when a plugin fails to be instantiated
   */
  public void initFromFile(String filePath, PluginContext pluginContext)
      throws URISyntaxException, IFPException, RogerInstantiationException, RequiredPluginNotFoundException, IOException, InstantiationException, IllegalAccessException
  {
    // must have plugin context.
    Objects.requireNonNull(pluginContext, "Plugin context cannot be null");
    LOGGER.info("Initializing IFP. Filepath: {}", filePath);
    try
    {
      Document doc = getDocumentFromFile(filePath, pluginContext.getPolicyManager());

      // Must initialize the AbstractChoiceNode before calling initFromDocument
      AbstractChoiceNode.setPluginContext(pluginContext);
      initFromDocument(doc);
    } catch (SAXException exception)
    {
      // catch the SAXException here and wrap it in an IFPException.
      LOGGER.error("File {} does not match schema", filePath);
      // initCause returns Throwable, hence the cast; the SAX cause is kept.
      throw (IFPException) new IFPException("File " + filePath + " does not match schema").initCause(exception);
    } catch (ParserConfigurationException e)
    {
      throw (IFPException) new IFPException("Error configuring IFP parser").initCause(e);
    }
  }

  /**
   * Initializes the {@link InformationFlowPolicy} by parsing the specified
   * {@link Document} in memory to create the nodes in the Pipeline.
   *
   * @param doc the desired document to parse
   * @throws RogerInstantiationException When an error occurs while initializing the Plugins
   * specified in the IFP
   * @throws RequiredPluginNotFoundException If plugin with PluginDescriptor does not exist in
   * PluginDescriptor
   * @throws IFPException When the document is malformed and cannot be parsed properly.
   *
   */
  public void initFromDocument(Document doc) throws RogerInstantiationException,
      IFPException, RequiredPluginNotFoundException
  {
    // Creates a new terminal, retry send and send node. Earlier entries in nodeMap, namedNodeMap
    // and abstractBranchActions are kept.
    init();

    // Get the root element
    Element rootElement = doc.getDocumentElement();

    // reset start node
    startNode = null;

    /*
     * A map from the name that a node may be referenced by and the actions' that are waiting to hear
     * the node to which it refers
     */
    Map<String, List<BranchAction>> namedNodesInProgress = new HashMap<>();

    // Functions are registered before the auxiliary nodes; parseFunctionRef finds only functions
    // that are already registered.
    NodeList callablePluginFunctions = rootElement.getElementsByTagName("function");
    for (int i = 0; i < callablePluginFunctions.getLength(); i++)
    {
      Element functionElement = (Element) callablePluginFunctions.item(i);

      String functionId = functionElement.getAttribute("id");
      // A repeated function id replaces the earlier one.
      abstractBranchActions.put(functionId, parseFunction(functionElement));
    }

    // getElementsByTagName searches all descendants in document order, so "node" elements at any
    // depth are parsed here, after functions and before the start node.
    NodeList auxiliaryNodes = rootElement.getElementsByTagName("node");
    for (int i = 0; i < auxiliaryNodes.getLength(); i++)
    {
      Element nodeElement = (Element) auxiliaryNodes.item(i);
      parseNode(nodeElement, namedNodesInProgress);
    }

    // there must be exactly 1 start node
    NodeList startNodeList = rootElement.getElementsByTagName(IFPSchemaConstants.START_NODE_STR);

    // The count covers startNode elements at any depth, not only direct children of the root.
    if (startNodeList.getLength() != 1)
      throw new IFPException("There must be exactly one startNode in IFP document. found "
          + startNodeList.getLength());

    Element startNodeElement = (Element) startNodeList.item(0);

    // The start node is parsed last, so its nextNodeRef elements can name any auxiliary node
    // parsed above.
    startNode = parseNode(startNodeElement, namedNodesInProgress);

    if (!namedNodesInProgress.isEmpty())
      throw new IFPException("Unresolved node reference(s) in IFP document: "
          + namedNodesInProgress.keySet());

    LOGGER.trace("IFP Nodes: {}", nodeMap);

    if (startNode == null)
      throw new IFPException("No start node specified in IFP Document");
    // A start node with no actions resolves to the shared terminal node and is rejected here.
    if (startNode instanceof TerminalNode)
      throw new IFPException("start node cannot be terminal node");
  }

  /**
   * Creates InfoFlowPolicyTask out of task element <br>
   * Note: Assumes that schema validation occurs elsewhere.
   *
   * @param task The task {@link Element} in the Document to parse
   * @return the parsed IFP Task
   * @throws RogerInstantiationException When an error occurs while initializing the Plugins
   * specified in the IFP
   * @throws IFPException General exception
   * @throws RequiredPluginNotFoundException If plugin with PluginDescriptor does not exist in
   * PluginDescriptor
   */
  private InfoFlowPolicyTask parseTask(Element task)
      throws RequiredPluginNotFoundException, IFPException, RogerInstantiationException
  {
    // getAttribute returns "" when the attribute is absent, which falls through to the final else.
    String type = task.getAttribute(IFPSchemaConstants.TASK_TYPE_STR);
    if (IFPSchemaConstants.TASKTYPE_VALID_VALUES.get(0).equals(type))
    { // If it's a goal
      PluginGoal goal = new PluginGoal(task.getAttribute(IFPSchemaConstants.TASK_VALUE));
      // QUEUE_IT_UP and RETRY_SEND are reserved for nodes built in code, for example the retry
      // send node.
      if (CANNOT_SPECIFY_BY_GOAL.contains(goal))
        throw new IFPException("Plugins with goal " + goal + " cannot be specified by goal. "
            + "Try specifying by name.");
      return new GoalTask(goal);
    } else if (IFPSchemaConstants.TASKTYPE_VALID_VALUES.get(1).equals(type))
    {
      PluginDescriptor desc =
          PluginTask.getDescriptorByName(task.getAttribute(IFPSchemaConstants.TASK_VALUE));
      // The check uses the descriptor's implementing interface, not a loaded plugin instance.
      Class<? extends Plugin> pluginClass = desc.getImplementingInterface();
      // Validation and network communication plugins may only be specified by goal
      if (ValidationPlugin.class.isAssignableFrom(pluginClass)
          || NetworkCommunicationPlugin.class.isAssignableFrom(pluginClass))
        throw new IFPException("Plugins that implement " + ValidationPlugin.class + " or "
            + NetworkCommunicationPlugin.class
            + " must be specified by goal tasks, and not specified by PluginTasks.");
      return new PluginTask(desc);
    } else
    {
      throw new IFPException("No such IFPTask with type=" + type);
    }
  }

  /**
   * Creates ServiceRequest out of request element <br>
   * Note: Assumes that schema validation occurs elsewhere.
   *
   * @param request the request {@link Element} in the Document to parse
   * @return the parsed Service Request
   * @throws RogerInstantiationException when an error occurs while initializing or generating the
   * Plugins specified in the IFP
   * @throws IFPException When the document is malformed and cannot be parsed properly.
   * @throws RequiredPluginNotFoundException If plugin with PluginDescriptor does not exist in
   * PluginDescriptor
   */
  private ServiceRequest parseRequest(Element request)
      throws IFPException, RogerInstantiationException, RequiredPluginNotFoundException
  {
    // AND_ORDERED is used when no operation attribute is given.
    ServiceRequestOperator operator = IFPSchemaConstants.DEFAULT_SERVICE_REQUEST_OPERATOR;
    if (request.hasAttribute(IFPSchemaConstants.REQUEST_OPERATOR))
    {
      String operationString =
          request.getAttribute(IFPSchemaConstants.REQUEST_OPERATOR).toUpperCase();
      // valueOf throws IllegalArgumentException, not IFPException, for a name that is not a
      // ServiceRequestOperator.
      operator = ServiceRequestOperator.valueOf(operationString);
    }

    // Get a list of the child nodes of the requests
    NodeList children = request.getChildNodes();
    ArrayList<InfoFlowPolicyTask> tasks = new ArrayList<>();

    for (int index = 0; index < children.getLength(); index++)
    {
      Node nNode = children.item(index);

      // Text and comment children, such as whitespace between tags, are skipped.
      if (nNode.getNodeType() == Node.ELEMENT_NODE)
      {
        Element eElement = (Element) nNode;
        String tagName = eElement.getTagName();
        if (!IFPSchemaConstants.TASK_STR.equals(tagName))
          throw new IFPException("Unrecognized element in service Request: " + tagName
              + SCHEMA_OUT_OF_SYNC);
        tasks.add(parseTask(eElement));
      }
    }

    // A request must hold at least one task.
    if (tasks.isEmpty())
      throw new IFPException("ServiceRequest has no InfoFlowPolicy tasks");

    return new ServiceRequest(operator, tasks);
  }

  /**
   * Keeps only the request children and ignores return children; an empty function yields an empty
   * list.
   */
  private List<ServiceRequest> parseFunction(Element action)
      throws IFPException, RogerInstantiationException, RequiredPluginNotFoundException
  {
    // Get a list of the child nodes of the action
    NodeList children = action.getChildNodes();
    List<ServiceRequest> requestList = new ArrayList<>();

    // Loop through the child nodes
    for (int index = 0; index < children.getLength(); index++)
    {

      Node nNode = children.item(index);

      if (nNode.getNodeType() == Node.ELEMENT_NODE)
      {
        Element eElement = (Element) nNode;
        String tagName = eElement.getTagName();
        // parse the child node. Child node will either be <request>, or <return>
        if (IFPSchemaConstants.REQUEST_STR.equals(tagName))
        {
          requestList.add(parseRequest(eElement));

        } else if (IFPSchemaConstants.RETURN_STR.equals(tagName))
        {
          // don't do anything!
        } else
        {
          throw new IFPException("Unrecognized element in parseFunction: " + tagName
              + SCHEMA_OUT_OF_SYNC);
        }
      }
    }
    LOGGER.debug("Parsed Function with requestList: {}", requestList);
    return requestList;
  }

  /**
   * Creates a {@link BranchAction} out of an action element.
   *
   * @param action the action element from which the {@link BranchAction} is created
   * @param namedNodesInProgress A map from the name that a node may be referenced by and the
   * actions' that are waiting to hear the node to which it refers
   * @return Parsed IFP Action encapsulated in a {@link BranchAction} object
   * @throws IFPException When the action is malformed and cannot be parsed properly.
   * @throws RogerInstantiationException when an error occurs while initializing or generating the
   * Plugins specified in the IFP
   * @throws RequiredPluginNotFoundException If plugin with PluginDescriptor does not exist in
   * PluginDescriptor
   */
  private BranchAction parseAction(Element action,
      Map<String, List<BranchAction>> namedNodesInProgress)
      throws IFPException, RogerInstantiationException, RequiredPluginNotFoundException
  {
    // Get a list of the child nodes of the action
    NodeList children = action.getChildNodes();

    // Will store the IFPDecisionNode to be returned
    IFPDecisionNode next = terminalNode;

    // Will store the requests of the action thatwill be returned
    List<ServiceRequest> requestList = new ArrayList<>();

    // Loop through the child nodes
    for (int index = 0; index < children.getLength(); index++)
    {

      Node nNode = children.item(index);

      if (nNode.getNodeType() == Node.ELEMENT_NODE)
      {
        Element eElement = (Element) nNode;
        String tagName = eElement.getTagName();
        // parse the child node. Child node will either be <request>, <nextNodeRef> or <nextNode>
        if (IFPSchemaConstants.NEXT_NODE_STR.equals(tagName))
        {
          // A nested node is parsed in place and may register its own id.
          next = parseNode(eElement, namedNodesInProgress);
        } else if (IFPSchemaConstants.REQUEST_STR.equals(tagName))
        {
          requestList.add(parseRequest(eElement));
        } else if (IFPSchemaConstants.NEXT_NODE_REF.equals(tagName))
        {
          // The reference is the element's first text child; coalescing makes that the whole text.
          String reference = eElement.getFirstChild().getNodeValue();
          IFPDecisionNode nodeWithName = namedNodeMap.get(reference);
          if (nodeWithName == null)
          {
            // A name that is still in progress belongs to an enclosing node that is being parsed,
            // which makes this a cycle. The action gets a null next node, filled in when that node
            // finishes. It returns at once with the requests gathered so far, and children after
            // the reference are not read.
            List<BranchAction> branchActionsForNode = namedNodesInProgress.get(reference);
            if (branchActionsForNode != null)
            {
              BranchAction returnAction = new BranchAction(null, requestList);
              branchActionsForNode.add(returnAction);
              LOGGER.warn("Parsed Branch Action with requestList: {} and circular reference to "
                      + "next node with name {}. A circular reference in the IFP could cause message(s) to "
                      + "never leave ROGER. Check that all messages have an exit condition.",
                  requestList.toString(), reference);
              return returnAction;
            } else
            {
              // A name that is neither finished nor in progress is rejected, so nextNodeRef cannot
              // refer forward to a node parsed later.
              throw new IFPException("Unrecognized reference: " + reference);
            }
          }
          next = nodeWithName;
        } else
        {
          throw new IFPException("Unrecognized element in parseAction: " + tagName
              + SCHEMA_OUT_OF_SYNC);
        }
      }
    }
    /*
     * Return parsed information of this IFP Action encapsulated in a BranchAction Object
     */
    LOGGER.debug("Parsed Branch Action with requestList: {} and next Node: {}", requestList, next);
    return new BranchAction(next, requestList);
  }

  /**
   * Unlike nextNodeRef in parseAction, an unknown target name is queued as pending, so it may
   * refer forward to a node parsed later.
   */
  private BranchAction parseFunctionRef(Element funcitonRefElement,
      Map<String, List<BranchAction>> namedNodesInProgress) throws IFPException
  {
    String functionRef = funcitonRefElement.getAttribute("function");
    if (!abstractBranchActions.containsKey(functionRef))
      throw new IFPException("Reference to non-existant function: " + functionRef);

    List<ServiceRequest> requestList = abstractBranchActions.get(functionRef);
    // shallow copy requestList
    List<ServiceRequest> requestListCopy = new ArrayList<>(requestList);

    // Yields "" when the attribute is absent; the action then ends at the terminal node, as an
    // action without a next node does.
    String nextNodeRef = funcitonRefElement.getAttribute(IFPSchemaConstants.NEXT_NODE_REF);

    BranchAction builtAction;
    IFPDecisionNode nodeWithName =
        nextNodeRef.isEmpty() ? terminalNode : namedNodeMap.get(nextNodeRef);
    if (nodeWithName != null)
    {
      builtAction = new BranchAction(nodeWithName, requestListCopy);
    } else
    {
      List<BranchAction> branchActionsForNode = namedNodesInProgress.get(nextNodeRef);
      if (branchActionsForNode == null)
      {
        branchActionsForNode = new ArrayList<>();
        namedNodesInProgress.put(nextNodeRef, branchActionsForNode);
      }
      // The next node stays null until a node with this id finishes parsing and sets it.
      builtAction = new BranchAction(null, requestListCopy);
      branchActionsForNode.add(builtAction);
    }

    return builtAction;

  }

  /**
   * Creates an {@link IFPDecisionNode} out of a node element.
   *
   * @param nodeElement the element from the IFP XML Document to generate an IFP Node
   * @param namedNodesInProgress A map from the name that a node may be referenced by and the
   * actions' that are waiting to hear the node to which it refers
   * @return a node stemming from the the given element
   * @throws IFPException When the document is malformed and cannot be parsed properly.
   * @throws RogerInstantiationException when an error occurs while initializing or generating the
   * Plugins specified in the IFP
   * @throws RequiredPluginNotFoundException If plugin with PluginDescriptor does not exist in
   * PluginDescriptor
   */
  private IFPDecisionNode parseNode(Element nodeElement,
      Map<String, List<BranchAction>> namedNodesInProgress)
      throws RogerInstantiationException, IFPException, RequiredPluginNotFoundException
  {
    String name = null;

    // The name is registered as in progress before children are parsed, so a descendant that
    // refers back to it is recognized as a cycle.
    if (nodeElement.hasAttribute(IFPSchemaConstants.ID_STR))
    {
      name = nodeElement.getAttribute(IFPSchemaConstants.ID_STR); // add to list
      // Keeps any list already created by parseFunctionRef for a forward reference.
      if (!namedNodesInProgress.containsKey(name))
      { // There are no nodes waiting for this node
        namedNodesInProgress.put(name, new ArrayList<>());
      }
    }

    // hasChildNodes also counts whitespace text, so a node holding only whitespace reaches the
    // empty-actionMap check below instead.
    if (!nodeElement.hasChildNodes())
    {
      if (name != null)
      {
        /*
         * The named node is the terminal node.
         * Add terminal Nodes connection to namedNodeMap
         */
        namedNodeMap.put(name, terminalNode);
        for (BranchAction action : namedNodesInProgress.remove(name))
          action.setNextNode(terminalNode);
      }
      return terminalNode;
    }

    // Get a list of the child nodes of the node element
    NodeList children = nodeElement.getChildNodes();

    // Will store all the actions in the node
    ConcurrentMap<String, BranchAction> actionMap = new ConcurrentHashMap<>();

    // Will store expression if specified
    String expression = null;

    // Loop through the child nodes
    for (int index = 0; index < children.getLength(); index++)
    {

      Node nNode = children.item(index);

      if (nNode.getNodeType() == Node.ELEMENT_NODE)
      {
        Element nodeChild = (Element) nNode;
        if (IFPSchemaConstants.ACTION_STR.equals(nodeChild.getTagName()))
        { // Found an action
          // Get the IFPAction value (e.g., true/false/"enemy"/"ally")
          String value = nodeChild.getAttribute(IFPSchemaConstants.ACTION_VALUE);
          // Action values must be unique within a node; action and actionRef share one key space.
          // A missing value attribute gives the key "".
          if (actionMap.containsKey(value))
          {
            throw new IFPException("Duplicate value in node. Value=" + value);
          }
          // add the action to the HashMap
          actionMap.put(value, parseAction(nodeChild, namedNodesInProgress));
        } else if (IFPSchemaConstants.EXPRESSION_STR.equals(nodeChild.getTagName()))
        {
          // The expression is the first child's text; coalescing merges CDATA and text into one
          // node.
          Node expressionNode = nodeChild.getChildNodes().item(0);
          expression = expressionNode.getNodeValue();
        } else if ("actionRef".equals(nodeChild.getTagName()))
        {
          String value = nodeChild.getAttribute(IFPSchemaConstants.ACTION_VALUE);
          if (actionMap.containsKey(value))
          {
            throw new IFPException("Duplicate value in node. Value=" + value);
          }
          actionMap.put(value, parseFunctionRef(nodeChild, namedNodesInProgress));
        } else
        {
          throw new IFPException("Unrecognized element in parseNode: "
              + nodeChild.getTagName() + SCHEMA_OUT_OF_SYNC);
        }

      }
    }

    if (actionMap.isEmpty())
    {
      /*
       * empty node defaults to the terminal node
       */
      if (name != null)
      {
        /*
         * The named node is the terminal node.
         * Add terminal Nodes connection to namedNodeMap
         */
        namedNodeMap.put(name, terminalNode);
        for (BranchAction action : namedNodesInProgress.remove(name))
          action.setNextNode(terminalNode);
      }
      return terminalNode;
    }

    // Only non-terminal nodes get their own UUID.
    UUID thisUUID = UUID.randomUUID();

    // Parse the delayExpressionEvaluation attribute, if available.
    boolean delayExpressionEvaluation = IFPSchemaConstants.DEFAULT_DELAY_EXPRESSION_EVALUTATION;
    if (nodeElement.hasAttribute(IFPSchemaConstants.DELAY_EXPRESSION_EVAL_STR))
    {
      String delayEvaluation =
          nodeElement.getAttribute(IFPSchemaConstants.DELAY_EXPRESSION_EVAL_STR);
      // Case-insensitive; any value other than true or false falls back to the default.
      if ("true".equalsIgnoreCase(delayEvaluation))
      {
        delayExpressionEvaluation = true;
      } else if ("false".equalsIgnoreCase(delayEvaluation))
      {
        delayExpressionEvaluation = false;
      } else
      {
        delayExpressionEvaluation = IFPSchemaConstants.DEFAULT_DELAY_EXPRESSION_EVALUTATION;
      }
    }

    IFPDecisionNode returnNode;
    if (expression == null)
    {
      // Without an expression there must be exactly one action, and its value is not used.
      if (actionMap.size() == 1)
      {
        returnNode = new NoChoiceNode(thisUUID, name, actionMap.values().iterator().next(),
            delayExpressionEvaluation);
      } else
      {
        throw new IFPException("Node has " + actionMap.size()
            + " branch actions but no condition");
      }
    } else
    {
      // Yields "" when nodeType is absent.
      String nodeType = nodeElement.getAttribute(IFPSchemaConstants.NODE_TYPE_STR);
      returnNode = AbstractChoiceNode.createNode(thisUUID, name, expression,
          delayExpressionEvaluation, nodeType, actionMap);
    }

    if (name != null)
    { // If the node has a name

      // Add the node to the namedNodeMap
      namedNodeMap.put(name, returnNode);

      // Get all BranchActions that are waiting for this node to be added
      List<BranchAction> actionsThatReferToThisNode = namedNodesInProgress.remove(name);

      // Fills in the null next nodes left for cycles and for forward function references.
      for (BranchAction action : actionsThatReferToThisNode)
        action.setNextNode(returnNode);
    }

    // Place node into nodeMap
    nodeMap.put(thisUUID, returnNode);
    /*
     * Return parsed information of this IFP Node
     */
    LOGGER.debug("Parsed Node: {}", returnNode);
    return returnNode;
  }

  /**
   * Parses the XML document from the file path, and validates it against the schema
   *
   * @param filePath the path to the desired fileOnDisk to read
   * @return the corresponding Document that was parsed
   * @throws ParserConfigurationException A serious configuration error
   * @throws SAXException may be thrown while the IFP is parsed
   * @throws IOException Throws if the given fileOnDisk does not exist
   * @throws URISyntaxException Throws if the URI syntax cannot be converted
   */
  public static Document getDocumentFromFile(String filePath, PolicyManager policyManager)
      throws ParserConfigurationException, SAXException, IOException, URISyntaxException
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Schema validation below needs a namespace-aware parser.
    factory.setNamespaceAware(true);
    factory.setValidating(true);
    // Merges CDATA into neighbouring text, so parseNode and parseAction can read one text child.
    factory.setCoalescing(true);
    // Reject DOCTYPE declarations so that no external entities are resolved
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    try
    {
      // If the parser rejects this attribute, the error is logged and building continues.
      factory.setAttribute(JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA);
    } catch (IllegalArgumentException x)
    {
      LOGGER.error("Error: JAXP " + DocumentBuilderFactory.class.getSimpleName() + " attribute not "
          + "recognized: " + JAXP_SCHEMA_LANGUAGE + "\n"
          + "Check to see if parser conforms to JAXP spec.");
    }

    // getResourceAsStream returns null when ifp.xsd is not on the classpath.
    InputStream schemaFile = InformationFlowPolicy.class.getClassLoader()
        .getResourceAsStream(IFP_SCHEMA_FILE);

    factory.setAttribute(JAXP_SCHEMA_SOURCE, schemaFile);
    DocumentBuilder builder = factory.newDocumentBuilder();
    // Makes validation errors throw instead of only being reported.
    builder.setErrorHandler(new SAXErrorHandler());
    InputStream firstSchemaFile = schemaFile;
    try
    {
      return policyManager.getPolicyAsXml(filePath, builder);
    } catch (SAXException | IOException | URISyntaxException e)
    {
      // Retry once with the schema looked up under an alternate resource name
      schemaFile = InformationFlowPolicy.class.getClassLoader()
          .getResourceAsStream("classpath:ifp.xsd");

      factory.setAttribute(JAXP_SCHEMA_SOURCE, schemaFile);
      // A fresh handler is set for the second attempt.
      builder.setErrorHandler(new SAXErrorHandler());
      return policyManager.getPolicyAsXml(filePath, builder);
    } finally
    {
      closeQuietly(firstSchemaFile);
      closeQuietly(schemaFile);
    }
  }

  private static void closeQuietly(InputStream stream)
  {
    if (stream == null)
      return;
    try
    {
      stream.close();
    } catch (IOException e)
    {
      LOGGER.warn("Unable to close schema stream", e);
    }
  }

  public IFPDecisionNode getStartNode()
  {
    return startNode;
  }

  public Map<UUID, IFPDecisionNode> getNodeMap()
  {
    return nodeMap;
  }

  /**
   * Adds a new IFP node to this IFP's List of IFP nodes.
   *
   * @param nodeToAdd the node {@link Element} to parse
   * @return the {@link UUID} of the newly added IFP Node; or null if the node could not be added
   */
  public UUID addNode(Element nodeToAdd)
  {
    try
    {
      // Uses a fresh pending map, so nextNodeRef can only reach nodes already in namedNodeMap. Any
      // failure, including runtime exceptions, is logged and null is returned.
      IFPDecisionNode node = parseNode(nodeToAdd, new HashMap<>());
      // parseNode has already stored non-terminal nodes; for an empty node this stores the
      // terminal node under its own UUID.
      nodeMap.put(node.getID(), node);
      return node.getID();
    } catch (Exception e)
    {
      LOGGER.error("Unable to add IFP node", e);
    }
    return null;
  }

  /**
   * Removes the IFP node from the List of IFP Nodes.
   *
   * @param nodeUuid the {@link UUID} of the node to remove
   * @return the removed node, or null if there was none
   */
  public IFPDecisionNode removeNode(UUID nodeUuid)
  {
    // Only nodeMap is changed; namedNodeMap and branch actions that point to the node still hold
    // it.
    return nodeMap.remove(nodeUuid);
  }

  public IFPDecisionNode getNodeByUUID(UUID uuid)
  {
    return nodeMap.get(uuid);
  }

  public IFPDecisionNode getRetrySendNode()
  {
    return retrySendNode;
  }

  public IFPDecisionNode getSendNode()
  {
    return sendNode;
  }

  public TerminalNode getTerminalNode()
  {
    return terminalNode;
  }

  public UUID getUUIDFromNamedNode(String name)
  {
    // Names that resolved to an empty node return the terminal node's UUID; unknown names return
    // null.
    IFPDecisionNode node = namedNodeMap.get(name);
    if (node != null)
      return node.getID();
    return null;
  }
}
