package com.bbn.roger.orchestration.ifp;

import com.bbn.roger.message.Message;
import com.bbn.roger.orchestration.pipeline.IFPFailureTask;
import com.bbn.roger.orchestration.pipeline.ServiceRequest;
import com.bbn.roger.plugin.PluginContext;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentMap;

/**
 * This abstract class is intended to reduce the amount of code for new choice
 * nodes (Note: If you have requirements that DIFFER from the other choice nodes,
 * and you wish to reuse code, and want the functionality of an IFPDecisionNode,
 * just implement IFPDecisionNode directly and ignore this class.)
 */
@SuppressWarnings("rawtypes")
public abstract class AbstractChoiceNode implements IFPDecisionNode {
    /**
     * The filler value in the branch action map for the default action.
     */
    public static final String VALUE_FOR_DEFAULT_ACTION = "*";

    /**
     * Shared action used when no default branch was specified.
     */
    protected static final BranchAction NULL_ACTION =
            new BranchAction(null,
                    new ServiceRequest(new IFPFailureTask("No default specified.")));

    /**
     * Shared by every choice node. setPluginContext must run before any getBranchAction call,
     * because evaluation reads the common store from it and errors are published through it.
     */
    static PluginContext context;

    /**
     * The identifier of this {@link IFPDecisionNode}.
     */
    protected final UUID identifier;

    /**
     * The name given to the node by whoever created this IFP. It is
     * informational and does not have to be unique among the names of all the
     * nodes in the IFP.
     */
    protected String name;

    /**
     * The function that returns a value that can be used to determine the branch
     * action.
     */
    protected Function function;

    /**
     * The defaultAction. if a map from a value returned by evaluation of the
     * function to a BranchAction doesn't contain an entry in the map, then we
     * should just return this default value.
     */
    protected BranchAction defaultAction;

    /**
     * @param uuid
     *            must not be {@code null}
     * @param nodeName
     *            optional
     * @param expr
     *            The JavaScript for this decision
     * @param defaultAction
     *            optional
     * @throws IFPExprEvalException
     */
    public AbstractChoiceNode(final UUID uuid, final String nodeName, final String expr,
            final boolean delayExpressionEvaluation,
            final BranchAction defaultAction)
                    throws IFPExprEvalException {
        this.identifier = uuid;
        this.name = nodeName;
        // Building the Function registers the script at once and scans the expression, so a bad
        // expression can fail here. That is why the constructor declares IFPExprEvalException.
        this.function = new Function(expr, delayExpressionEvaluation);
        this.defaultAction = defaultAction;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UUID getID() {
        return identifier;
    }

    /**
     * Returns true iff the choice node expression can be evaluated now, i.e. it
     * only reads simple metadata keys and the message already contains all of
     * them.
     *
     * @param msg
     * @see Function#shouldEvaluate(Message)
     * @return true If we can determine the branch action from the {@code msg}
     */
    @Override
    public boolean canDetermineAction(Message msg) {
        return function.shouldEvaluate(msg);
    }

    /**
     * Use this method to set the plugin context once. Should be set once per
     * running service.
     *
     * @param cxt
     */
    public static void setPluginContext(PluginContext cxt) {
        context = cxt;
    }

    /**
     * createNode calls this after it has removed the "*" entry, so size counts only true/false
     * keys. For example, {"true", "*"} arrives here as size 1. Keys match case-insensitively. If
     * both "True" and "true" are present, whichever comes later in iteration wins. A branch left
     * null makes ChoiceNodeBool fall back to the default action.
     */
    private static ChoiceNodeBool createBoolNode(final UUID thisUUID, final String name,
            final String expression,
            final boolean delayExpressionEvaluation,
            final Map<String, BranchAction> actionMap,
            final BranchAction defaultAction) throws IFPException {
        // first check to see if there are valid branches to create them
        final int size = actionMap.size();
        // Any key other than true/false throws below, so more than two remaining entries can never
        // be valid.
        if (size != 1 && size != 2) {
            throw new IFPException(
                    "Boolean Node must have 2 (or 3 with a wildcard "
                    + "error-catching branch) branch Actions. Found " + size);
        }
        // now there ought to be a branch for true and false
        BranchAction trueAction = null;
        BranchAction falseAction = null;
        for (final Map.Entry<String, BranchAction> entry : actionMap.entrySet()) {
            final String key = entry.getKey();
            if ("true".equalsIgnoreCase(key)) {
                trueAction = entry.getValue();
            } else if ("false".equalsIgnoreCase(key)) {
                falseAction = entry.getValue();
            } else {
                throw new IFPException("Unrecognized boolean value: " + key
                        + ". Expected: true or false.");
            }
        }
        return new ChoiceNodeBool(thisUUID, name, expression,
                delayExpressionEvaluation, trueAction, falseAction,
                defaultAction);
    }

    /**
     * Creates a decision node given the expression, map and type. It includes a
     * boolean flag to control whether the expression is evaluated as soon as the
     * necessary metadata is available, or if it waits for the entire message to
     * be handed to the ChoiceNode for evaluation.
     *
     * @param thisUUID
     *            must not be {@code null}
     * @param name
     *            optional
     * @param expression
     * @param delayExpressionEvaluation
     * @param nodeType
     * @param actionMap
     * @return the newly created node
     * @throws IFPException
     *             if the node cannot be constructed
     */
    public static AbstractChoiceNode createNode(final UUID thisUUID, final String name,
            final String expression,
            final boolean delayExpressionEvaluation,
            final String nodeType,
            final ConcurrentMap<String, BranchAction> actionMap)
                    throws IFPException {
        AbstractChoiceNode temp;
        // first check to see if the action map is large enough to create more than
        // one branch
        if (actionMap.size() < 2) {
            throw new IFPException("Action Map does not specify at least two "
                    + "branches but node type is " + nodeType
                    + ". Did you intend to have " + actionMap.size()
                    + " branch(es)? Maybe you meant to have "
                    + "nodeType=single_branch?");
        }
        // NULL_ACTION is compared by identity in getBranchAction to detect that a message fell off
        // the IFP. A node without "*" must keep this exact instance, not an equal copy.
        BranchAction defaultAction = NULL_ACTION;
        if (actionMap.keySet().contains(VALUE_FOR_DEFAULT_ACTION)) {
            // This removes the entry from the caller's map itself, not from a copy.
            defaultAction = actionMap.remove(VALUE_FOR_DEFAULT_ACTION);
        }
        // A fixed locale keeps lowercasing independent of the JVM default locale. For example, a
        // Turkish default would turn "INTEGER" into a dotless-i form that matches no case.
        switch (nodeType.toLowerCase(Locale.ENGLISH)) {
            case "boolean":
                temp = createBoolNode(thisUUID, name, expression,
                        delayExpressionEvaluation, actionMap, defaultAction);
                break;
            case "integer":
                // Keys are parsed with Integer.valueOf. "07" and "+7" both become 7, and if both
                // are present the later one overwrites the earlier. A key like " 7" or "7.0" fails
                // the whole node.
                Map<Integer, BranchAction> intMap = new HashMap<>();
                try {
                    for (final Map.Entry<String, BranchAction> entry : actionMap
                            .entrySet()) {
                        final String key = entry.getKey();
                        intMap.put(Integer.valueOf(key), entry.getValue());
                    }
                } catch (final NumberFormatException exception) {
                    throw (IFPException) new IFPException(
                            "number format exception creating int node")
                            .initCause(exception);
                }
                temp = new ChoiceNode<>(thisUUID, name, expression,
                        delayExpressionEvaluation, intMap, defaultAction);
                break;
            case "string":
                // no need to convert the action map to a strings-to -branchaction map
                // as this is the type.
                temp = new ChoiceNode<>(thisUUID, name, expression,
                        delayExpressionEvaluation, actionMap, defaultAction);
                break;
            default:
                throw new IFPException("Unrecognized node type: " + nodeType);
        }
        return temp;
    }
}
