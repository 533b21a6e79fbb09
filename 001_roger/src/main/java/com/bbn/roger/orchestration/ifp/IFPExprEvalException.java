/*
 * Error raised when a decision expression cannot be evaluated. The constructors that take a
 * Function add that function's expression text to the message, so the log shows which script
 * failed.
 */
package com.bbn.roger.orchestration.ifp;

/**
 * An exception thrown when an expression cannot be evaluated.
 */
public class IFPExprEvalException extends IFPException {

  private static final long serialVersionUID = 1L;

  public IFPExprEvalException(String moreInfo) {
    super(moreInfo);
  }

  public IFPExprEvalException(String moreInfo, Throwable cause) {
    super(moreInfo, cause);
  }

  public IFPExprEvalException(Function function, String moreInfo) {
    super(getMessageWithFunction(function, moreInfo));
  }

  public IFPExprEvalException(Function function, String moreInfo,
          Throwable cause) {
    super(getMessageWithFunction(function, moreInfo), cause);
  }

  /**
   * A null function is reported as null Function instead of failing, so the message can still be
   * built.
   */
  private static String getMessageWithFunction(Function function, String info) {
    String functionInfo = "null Function";
    if (function != null) {
      functionInfo = function.toString();
    }
    return "Error Evaluating IFP Expression: " + info + " with function = "
      + functionInfo;
  }

}
