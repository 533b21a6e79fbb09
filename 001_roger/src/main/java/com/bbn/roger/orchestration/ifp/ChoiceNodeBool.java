package com.bbn.roger.orchestration.ifp;

import com.bbn.roger.event.MessageCausedExceptionEvent;
import com.bbn.roger.event.MessageFellOffIFPEvent;
import com.bbn.roger.message.Message;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A choice node whose function evaluates to a boolean.
 */
public class ChoiceNodeBool extends AbstractChoiceNode {

    private static final Logger LOGGER =
            LoggerFactory.getLogger(ChoiceNodeBool.class);

    /**
     * this is the decision choice for function.evaluate() == true
     */
    private final BranchAction trueAction;

    /**
     * this is the decision choice for function.evaluate() == false
     */
    private final BranchAction falseAction;

    /**
     * @param uuid
     *            must not be {@code null}
     * @param name
     *            optional
     * @param expr
     *        The JavaScript for this decision
     * @param delayExpressionEvaluation
     * @param trueAction
     *        null means that the default action is used for a true result
     * @param falseAction
     *        null means that the default action is used for a false result
     * @param defaultAction
     *        If there is no default, this should equal
     *        {@link AbstractChoiceNode#NULL_ACTION}
     * @throws IFPExprEvalException
     */
    public ChoiceNodeBool(final UUID uuid, final String name,
            final String expr,
            final boolean delayExpressionEvaluation,
            final BranchAction trueAction,
            final BranchAction falseAction,
            final BranchAction defaultAction) throws IFPExprEvalException {
        super(uuid, name, expr, delayExpressionEvaluation, defaultAction);
        this.trueAction = trueAction;
        this.falseAction = falseAction;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BranchAction getBranchAction(final Message message) {
        try {
            final Boolean result = evaluate(message);
            LOGGER.debug(
                    "Evaluated function={}\nOn message: {}, Result={}",
                    function, message.getMessageID(),
                    result);
            // result is never null, because evaluate maps null to false. A missing branch for the
            // outcome falls through to the default action.
            if (result && this.trueAction != null) {
                return trueAction;
            } else if (!result && this.falseAction != null) {
                return falseAction;
            }
            // intentionally falls through
        } catch (final IFPExprEvalException e) {
            // The error is published under a fixed event key, and the default action is still
            // returned below.
            LOGGER.error("Message {} caused exception", message.getMessageID(),
                    e.getLocalizedMessage());
            context.getDefaultEventManager().publishEvent(
                    new MessageCausedExceptionEvent(message, e),
                    new String[] { "com", "bbn", "roger", "error", "ifp",
                    "IFPExprEvalException" });
        }

        // The identity check against NULL_ACTION marks a message with no usable branch.
        if (defaultAction == NULL_ACTION) {
            LOGGER.warn("Message {} fell off IFP", message.getMessageID());
            context.getDefaultEventManager().publishEvent(
                    new MessageFellOffIFPEvent(message,
                            "boolean choice node resulted in null branch action",
                            identifier),
                    MessageFellOffIFPEvent.getEventKey());
        }
        return defaultAction;
    }

    private Boolean evaluate(final Message message) throws IFPExprEvalException {
        final Object result =
                function.evaluate(message, context.getCommonStore());
        try {
            // A null script result counts as false here, whereas ChoiceNode treats null as an
            // error.
            if (result == null) {
                return false;
            }
            // Only a real Boolean is accepted. A string "true" or the number 1 raises
            // ClassCastException, which becomes an evaluation error.
            return (Boolean) result;
        } catch (final ClassCastException e) {
            throw (IFPExprEvalException) new IFPExprEvalException("Could not cast " + result
                    + " to boolean.").initCause(e);
        }
    }

    @Override
    public String toString() {
        if (name != null) {
            return "Boolean Node with name=" + this.name + ",\n\t"
                    + function.toString() + " and trueAction=" + trueAction
                    + " , falseAction=" + falseAction
                    + ", defaultAction=" + defaultAction;
        } else {
            return "Boolean Node with\n" + function.toString()
            + " and trueAction=" + trueAction
            + " , falseAction=" + falseAction
            + ", defaultAction="
            + defaultAction;
        }
    }

    @Override
    public Collection<BranchAction> getAllBranchActions() {
        // The set can contain null when the true or false branch is absent; getAllChildrenIds
        // skips null entries. The same action used twice appears only once.
        final Set<BranchAction> allActions = new HashSet<>();
        allActions.add(defaultAction);
        allActions.add(trueAction);
        allActions.add(falseAction);
        return allActions;
    }
}
