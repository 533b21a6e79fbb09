package com.bbn.roger.orchestration.ifp;

import com.bbn.roger.orchestration.pipeline.ServiceRequestOperator;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * This class is used to store the constants necessary to parse the IFP_SCHEMA_FILE <br>
 * Note that the values of these constants, particularly the STR values, must be kept <br>
 * in sync between this class and InformationFlowPolicy.java.
 *
 */
public class IFPSchemaConstants
{
  // Tags and values for Nodes
  public static final String START_NODE_STR = "startNode";
  public static final String EXPRESSION_STR = "expression";
  public static final String ID_STR = "id";
  public static final String DELAY_EXPRESSION_EVAL_STR = "delayExpressionEvaluation";
  /* The default value for the 'delayExpressionEvaluation' attribute. */
  public static final boolean DEFAULT_DELAY_EXPRESSION_EVALUTATION = false;

  // Tags and Values for Choice Nodes
  public static final String NODE_TYPE_STR = "nodeType";
  /**
   * Must stay one of NODE_TYPE_VALID_VALUES.
   */
  public static final String DEFAULT_NODE_TYPE = "single_branch";
  public
      static final List<String> NODE_TYPE_VALID_VALUES = Collections.unmodifiableList(Arrays.asList(
          "single_branch", "boolean", "string", "integer"));

  // Tags and Values for Root Node
  public static final String DOCUMENT_ROOT_ELEMENT = "ifp";

  // Tags and Values for Actions within Node
  public static final String ACTION_STR = "action";
  /**
   * Same attribute name as TASK_VALUE, used on a different element; parseNode keys each action by
   * it.
   */
  public static final String ACTION_VALUE = "value";

  // Tags and Values for Service Requests within Action
  public static final String REQUEST_STR = "request";
  /**
   * parseRequest upper-cases this attribute before ServiceRequestOperator.valueOf, so "or" and
   * "OR" both parse.
   */
  public static final String REQUEST_OPERATOR = "operation";
  /* The default value for the 'request' elements 'operation" attribute. */
  public static final ServiceRequestOperator DEFAULT_SERVICE_REQUEST_OPERATOR =
      ServiceRequestOperator.AND_ORDERED;
  /* The allowed values for the 'request' elements 'operation" attribute. */
  public
      static final List<String> REQUEST_VALID_OPERATORS = Collections.unmodifiableList(Arrays.asList(
          ServiceRequestOperator.AND_ORDERED.name(),
          ServiceRequestOperator.AND_UNORDERED.name(),
          ServiceRequestOperator.OR.name(),
          ServiceRequestOperator.PARALLEL.name(),
          ServiceRequestOperator.TRANSACTION.name()));

  // Tags and Values for Tasks within Service Requests
  public static final String TASK_STR = "task";
  public static final String TASK_TYPE_STR = "taskType";
  /* The allowed values for the 'task' elements 'taskType' attribute. */
  public static final List<String> TASKTYPE_VALID_VALUES = Arrays.asList("goal",
      "plugin name");
  public static final String TASK_VALUE = "value";

  /**
   * Accepted inside a function and ignored by parseFunction.
   */
  public static final String RETURN_STR = "return";

  /**
   * Used both as a child element of an action and as an attribute of an actionRef element.
   */
  public static final String NEXT_NODE_REF = "nextNodeRef";
  public static final String NEXT_NODE_STR = "nextNode";
}
