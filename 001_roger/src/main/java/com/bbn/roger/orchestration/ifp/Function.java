package com.bbn.roger.orchestration.ifp;

import com.bbn.roger.message.Message;
import com.bbn.roger.storage.CommonStore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is a container for a function that is stored in an IFPDecisionNode.
 *
 * Additionally, it contains methods that decide if the function can be evaluated
 * yet.
 */
@SuppressWarnings("rawtypes")
public class Function {

  /**
   * The name of this function in {@link ScriptContextManager}
   */
  private final String name;

  /**
   * The original JavaScript expression
   */
  private final String expression;

  /**
   * Whether evaluation is delayed, either on request or because this function
   * uses {@code getDestinations()} or {@code getPriority()} on the message.
   */
  private final boolean waitToEvaluate;

  /**
   * Whether this function uses complex accessor paramaters
   *
   * e.g. {@code msg.getMetadata(getRandomString())}
   */
  private final boolean usesComplexMetadataExpr;
  /**
   * Whether we detected any other parameterless message methods besides
   * the known metadata accessor methods.
   * <p>
   *   NOTE: this includes {@code getPriority} and {@code getDestinations}
   */
  private final boolean hasOtherMsgMethods;

  /**
   * This is the set of metadata keys that are used by this function.
   */
  private final Set<String> reqMessageMetadata;

  /**
   * The script manager the function is registered with.
   */
  private final ScriptContextManager scriptManager;

  /**
   * The argument/parameter name that must be used for a {@link Message} object
   * in the functions.
   */
  public static final String MESSAGE_VAR_NAME = "msg";

  /**
   * The argument/parameter name that must be used for a {@link CommonStore}
   * object in the functions.
   */
  public static final String GLOBAL_STORE_VAR_NAME = "globalStore";

  public static final String MSG_GET_METADATA = "getMetadata";

  /**
   * Parameterless getters that read metadata, mapped to the metadata key each one reads.
   */
  static final Map<String, String> METADATA_METHOD_NAMES_TO_KEYS =
          new HashMap<>();

  /** Default: Check for {@code msg.getMetadata('someattr')} */
  private static final Pattern MESSAGE_GET_METADATA_PTRN = Pattern.compile(
          MESSAGE_VAR_NAME + "\\." + MSG_GET_METADATA + "[\\s]*\\((.*?)\\)");

  /**
   * Basic expression: {@code 'whatever            '} with
   * {@code group(1) = whatever} if {@code matches()} is still valid.
   */
  private static final Pattern PARAM_SIMPLE_STR_PTRN =
          Pattern.compile("[\\s]*'[\\s]*([\\w]*)[\\s]*'[\\s]*");

  /** Default: Check for {@code msg.get*()} */
  private static final Pattern MESSAGE_GET_NO_PARAM_PTRN =
          Pattern.compile(MESSAGE_VAR_NAME + "\\.(get[\\w]+)[\\s]*\\([\\s]*\\)");

  static {
    METADATA_METHOD_NAMES_TO_KEYS.put("getSource", "source");
    METADATA_METHOD_NAMES_TO_KEYS.put("getSubject", "subject");
  }

  /**
   * Concurrency hazard
   */
  private static int count = 0;

  /**
   * Script names come out as func1, func2, and so on. Each name must be unique in the script
   * manager, because every Function registers under its own name.
   */
  private static int incrementGetCount() {
    ++count;
    return count;
  }

  private static final Logger LOGGER =
          LoggerFactory.getLogger(Function.class);

  /**
   * This will set the {@link #waitToEvaluate} field to true if the expression
   * calls {@code msg.getPriority()} or {@code msg.getDestinations()}.
   *
   * @param exp
   * @param delayExpressionEvaluation
   * @throws IFPExprEvalException
   */
  public Function(final String exp, final boolean delayExpressionEvaluation)
          throws IFPExprEvalException {
    LOGGER.info("Creating function with expr: {}", exp);
    this.expression = exp;
    name = "func" + incrementGetCount();
    scriptManager = ScriptContextManager
            .getInstance(ScriptContextManager.ScriptLanguage.JAVASCRIPT);
    // The expression becomes the body of a function of msg and globalStore. It must use return to
    // yield a value, e.g. "return msg.getMetadata('x') == 'y';".
    scriptManager.addScript(name,
            "function " + this.name + "(" + MESSAGE_VAR_NAME + ","
                    + GLOBAL_STORE_VAR_NAME + "){" + exp + "}");
    this.reqMessageMetadata = new HashSet<>();

    boolean usesComplexMetadataExprTemp = false;
    // look for metadata method invocations
    final Matcher msgGetMetadataMatcher =
            MESSAGE_GET_METADATA_PTRN.matcher(expression);
    // The scan stops at the first complex parameter, because one complex call already rules out
    // early evaluation.
    while (!msgGetMetadataMatcher.hitEnd()) {
      if (msgGetMetadataMatcher.find()) {
        final String metadataParam = msgGetMetadataMatcher.group(1);
        final Matcher simpleStringParamMatcher =
                PARAM_SIMPLE_STR_PTRN.matcher(metadataParam);
        final boolean simpleParam = simpleStringParamMatcher.matches();
        if (!simpleParam) {
          usesComplexMetadataExprTemp = true;
          break;
        }
        final String metadataKey = simpleStringParamMatcher.group(1);

        this.reqMessageMetadata.add(metadataKey);
      }
    }
    usesComplexMetadataExpr = usesComplexMetadataExprTemp;

    // handle other (non-metadata-getter) methods
    final Matcher unParameterizedMethodMatcher =
            MESSAGE_GET_NO_PARAM_PTRN.matcher(expression);
    boolean hasOtherMsgMethodsTemp = false;
    boolean waitToEvaluateTemp = delayExpressionEvaluation;
    // getSource and getSubject only add their metadata key and scanning continues. Any other
    // no-argument getter ends the scan and marks hasOtherMsgMethods. getPriority and
    // getDestinations also force delayed evaluation.
    while (!unParameterizedMethodMatcher.hitEnd()) {
      if (unParameterizedMethodMatcher.find()) {
        final String methodName = unParameterizedMethodMatcher.group(1);
        if (METADATA_METHOD_NAMES_TO_KEYS.containsKey(methodName)) {
          this.reqMessageMetadata.add(
                  METADATA_METHOD_NAMES_TO_KEYS.get(methodName));
          continue;
        } else if ("getPriority".equals(methodName)
                || "getDestinations".equals(methodName)) {
          waitToEvaluateTemp = true;
        }
        hasOtherMsgMethodsTemp = true;
        break;
      }
    }

    this.waitToEvaluate = waitToEvaluateTemp;
    this.hasOtherMsgMethods = hasOtherMsgMethodsTemp;
  }

  /**
   * @param msg
   * @return true if the message contains all of the required metadata fields
   */
  public boolean shouldEvaluate(final Message msg) {
    // With no required keys and no blocking flags, the result is true at once, even for an
    // expression that reads nothing from the message.
    boolean shouldEvaluate = true;
    if (waitToEvaluate) {
      // Short-circuit
      shouldEvaluate = false;
    } else if (hasOtherMsgMethods) {
      shouldEvaluate = false;
    } else if (usesComplexMetadataExpr) {
    // we can't predict the result of this case at all
        shouldEvaluate = false;
    } else {
      for (final String attrDesc : reqMessageMetadata) {
        if (!msg.containsMetadata(attrDesc)) {
          shouldEvaluate = false;
          break;
        }
      }
    }
    return shouldEvaluate;
  }

  /**
   * Call this when we need to evaluate the function.
   * <p>
   * Note: it is important to call this method as soon as possible after
   * {@code shouldEvaluate} becomes true. Otherwise, the message may require
   * state that was modified between the first service's getMetadata method
   * invocation and the time this method is invoked.
   *
   * @param msg
   * @return the object returned from the function's evaluation
   * @throws IFPExprEvalException
   */
  public Object evaluate(final Message msg, final CommonStore commonStore)
          throws IFPExprEvalException {
    try {
      return scriptManager.evaluate(this.name, msg, commonStore);
    } catch (final IFPExprEvalException exc) {
      // The exception is rewrapped so the message names this function; the original cause is kept,
      // not the inner wrapper.
      throw (IFPExprEvalException) new IFPExprEvalException(this, exc.getMessage())
              .initCause(exc.getCause());
    }
  }

  @Override
  public String toString() {
    return "Function with expression: " + this.expression;
  }
}
