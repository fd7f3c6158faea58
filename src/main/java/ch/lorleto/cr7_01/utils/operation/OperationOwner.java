package ch.lorleto.cr7_01.utils.operation;

import ch.lorleto.cr7_01.signal.collection.SignalingMap;

/**
 * The class defines that a class may be the owner of an Operation.
 */
public interface OperationOwner
{
    /**
     * Gets all the current operations owned by this class. No Operation shall be null.
     * 
     * @return All current Operations. An empty map if no operations.
     */
    public SignalingMap<String, Operation<?>> getCurrentOperations();
    
    /**
     * This method will tell the OperationOwner to update their state with a new Operation.
     * 
     * @param operation The Operation that is associated with this OperationOwner. Must not be null.
     */
    public void registerOperation(Operation<?> operation);
    
    /**
     * This method will tell the OperationOwner to update their state when an Operation has completed all their work.
     * 
     * @param operation The Operation that has finished all its work.
     */
    public void operationComplete(Operation<?> operation);
    
    /**
     * This gets the state changing Operation currently being performed on this owner.
     * 
     * @return The state changing Operation being performed, null if no Operation is being performed.
     */
    public Operation<?> getCurrentStateChangingOperation();
}
