package ch.lorleto.cr7_01.utils.operation;

/**
 * An enum to keep track of the type of state the Operation is currently in.
 */
public enum OperationState
{
    /**
     * Base state of an Operation.
     */
    INITIALIZED,
    
    /**
     * Paused state of an Operation.
     */
    PAUSED,

    /**
     * Running state of an Operation.
     */
    ACTIVE,
    
    /**
     * Final state of an Operation. This state indicated that a operation was successful.
     */
    COMPLETED,

    /**
     * Terminal error state of an Operation. This state indicates that an error occurred in the operation.
     */
    FAILED,
    
    /**
     * Final cancelled state of an Operation. The Operation may have been able to clean up before going into cancelled state.
     */
    CANCELLED,
    
    /**
     * Final suspended state of an Operation.
     */
    SUSPENDED
}
