package com.bbn.roger.orchestration.ifp;

import com.bbn.roger.event.EventName;
import com.bbn.roger.event.MessageCausedExceptionEvent;
import com.bbn.roger.event.MessageFellOffIFPEvent;
import com.bbn.roger.message.Message;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * @param <T>
 *        The type of object the function evaluates to. This should be a
 *        primitive or a string object. Any other object type requires a new
 *        class file to be written. The class must implement equals() and its own
 *        hash function.
 * @see ChoiceNodeBool for a boolean node
 */
public class ChoiceNode<T> extends AbstractChoiceNode {

    /**
     * this is a map from the output of the function to a branch action.
     */
    private final Map<T, BranchAction> resultMap;

    private static final Logger LOGGER =
            LoggerFactory.getLogger(ChoiceNode.class);

    /**
     * The action map is kept as given, and its key type must equal the runtime type that the
     * script returns.
     */
    public ChoiceNode(final UUID uuid, final String name,
            final String expr, final boolean delayExpressionEvaluation,
            final Map<T, BranchAction> actionMap,
            final BranchAction defaultAction)
                    throws IFPExprEvalException {
        super(uuid, name, expr, delayExpressionEvaluation, defaultAction);
        this.resultMap = actionMap;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BranchAction getBranchAction(final Message message) {
        BranchAction branchAction;
        try {
            // evaluate throws on a null result, so null is never looked up as a key.
            final T result = evaluate(message);
            // only return the actionMap item if the key is present
            if (resultMap.containsKey(result)) {
                branchAction = resultMap.get(result);
                LOGGER.debug(
                        "found result={} in resultMap for message {}, returning {}",
                        result, message.getMessageID(),
                        branchAction);
                return branchAction;
            } else {
                LOGGER.warn("result={} not in actionMap for message {}", result,
                        message.getMessageID());
            }
        } catch (final IFPExprEvalException e) {
            LOGGER.error(e.getLocalizedMessage());
            // The evaluation error is published and then handled like an unmatched result.
            context.getDefaultEventManager()
            .publishEvent(
                    new MessageCausedExceptionEvent(message, e),
                    EventName.ERROR_IFP_EXPRESSION_EVAL.getEventKey());
        }
        // An identity check against the shared sentinel means the fell-off event fires only when
        // no "*" branch was given.
        if (defaultAction == NULL_ACTION) {
            context.getDefaultEventManager().publishEvent(
                    new MessageFellOffIFPEvent(message,
                            "choice node resulted in null branch action",
                            identifier),
                    MessageFellOffIFPEvent.getEventKey());
        }
        LOGGER.info("returning defaultAction {}", defaultAction);
        return defaultAction;
    }

    /**
     * Evaluate the internal function given the branch's current input metadata
     *
     * @return the result of the evaluation. No casting done because when the node
     *         is constructed it already should know what type it is.
     * @throws IFPExprEvalException
     */
    @SuppressWarnings("unchecked")
    private T evaluate(final Message message) throws IFPExprEvalException {
        final Object result =
                function.evaluate(message, context.getCommonStore());
        if (result == null) {
            throw new IFPExprEvalException(function, "result was null");
        }
        // The unchecked cast is not verified here. A wrong type shows up only as a missed lookup.
        return (T) result;
    }

    @Override
    public String toString() {
        if (name != null) {
            return "Choice Node with " + "name=" + this.name + ",\n\t"
                    + function.toString() + "and resultMap = "
                    + resultMap.toString();
        } else {
            return "Choice Node with\n\t" + function.toString()
            + "and resultMap = " + resultMap.toString();
        }

    }

    @Override
    public Collection<BranchAction> getAllBranchActions() {
        // The default action is not included here, unlike in ChoiceNodeBool.
        return resultMap.values();
    }
}
