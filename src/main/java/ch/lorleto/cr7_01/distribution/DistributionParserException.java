package ch.lorleto.cr7_01.distribution;

import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;

/**
 * The Class DistributionParserException.
 */
public class DistributionParserException extends Exception {
   private static final long serialVersionUID = 3086534210562855238L;

   /**
    * Instantiates a new distribution parser exception.
    *
    * @param exceptionMessage
    *           The exception message.
    */
   public DistributionParserException(String exceptionMessage) {
      super(exceptionMessage);
      // Every constructor logs at error level under DISTRIBUTION. Creating an instance writes a
      // log entry even if it is never thrown.
      DpsLog.e(DpsLogCategory.DISTRIBUTION, exceptionMessage);
   }

   /**
    * Instantiates a new distribution parser exception.
    *
    * @param exInner
    *           The exception this exception is wrapping
    */
   public DistributionParserException(Throwable exInner) {
      super(exInner);
      // The wrapped throwable is logged, and the message comes from its toString().
      DpsLog.e(DpsLogCategory.DISTRIBUTION, exInner);
   }

   /**
    * Instantiates a new distribution parser exception.
    *
    * @param exceptionMessage
    *           The exception message
    * @param exInner
    *           The exception this exception is wrapping
    */
   public DistributionParserException(String exceptionMessage, Throwable exInner) {
      super(exceptionMessage, exInner);
      // Both the message and the wrapped throwable are logged together.
      DpsLog.e(DpsLogCategory.DISTRIBUTION, exceptionMessage, exInner);
   }
}
