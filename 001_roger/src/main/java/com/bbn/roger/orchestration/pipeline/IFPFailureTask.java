package com.bbn.roger.orchestration.pipeline;

import com.bbn.roger.orchestration.ifp.InfoFlowPolicyTask;

public class IFPFailureTask extends InfoFlowPolicyTask {

   private String message;

   //the exception that caused this failure
   private Exception exception = null;

   /**
    * Both constructors mark the task terminal. The exception form leaves message null, and the
    * message form leaves exception null.
    */
   public IFPFailureTask(String message) {
      this.terminal = true;
      this.message = message;
   }

   public IFPFailureTask(Exception e) {
      this.terminal = true;
      exception = e;
   }

   /**
    * @return true if a specific exception caused this failure, false otherwise
    */
   public boolean hasCausingException() {
      return exception != null;
   }

   /**
    * @return the exception which caused this failure or null if there was not
    *         one.
    */
   public Exception getCausingException() {
      return exception;
   }

   @Override
   public String toString() {
      // With an exception, its text follows the class name with no separator, and no message is
      // shown.
      if (exception != null)
         return this.getClass().getName() + (exception.toString());

      return this.getClass().getName() + "; " + message;
   }

}
