package ch.lorleto.cr7_01.utils.operation;

import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.library.operation.FolioDownload;
import ch.lorleto.cr7_01.library.operation.FolioUpdate;
import ch.lorleto.cr7_01.library.operation.SectionDownload;
import ch.lorleto.cr7_01.library.operation.SectionUpdate;
import ch.lorleto.cr7_01.library.operation.exceptions.OperationException;
import ch.lorleto.cr7_01.model.Folio;
import ch.lorleto.cr7_01.model.Section;
import ch.lorleto.cr7_01.persistence.PostConstruct;
import ch.lorleto.cr7_01.signal.Signal;
import ch.lorleto.cr7_01.signal.SignalFactory;
import ch.lorleto.cr7_01.utils.ModificationKey;
import ch.lorleto.cr7_01.utils.concurrent.BackgroundExecutor;

import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * This class represents an operation that is managed by the DPS.
 * It implements Runnable and is run on an Executor such as the
 * {@link ch.lorleto.cr7_01.utils.concurrent.BackgroundExecutor BackgroundExecutor}.
 * 
 * @param <T> The type of object to use to report progress.
 */
public class Operation<T> implements Runnable, PostConstruct
{
    /**
     * Exception that indicates that an Operation was attempted to be started multiple times.
     */
    public static class DoubleStartException extends Exception
    {
        private static final long serialVersionUID = 8758051277016709586L;

        /**
         * Create a new DoubleStartException.
         * 
         * @param detailMessage The detail message to send.
         */
        public DoubleStartException(String detailMessage)
        {
            super(detailMessage);
        }
    }
    
    /**
     * Internal exception that is thrown if an Operation has been suspended and should halt its work. 
     */
    public static class SuspensionException extends CancellationException
    {
        private static final long serialVersionUID = 1L;
    }
    
    /**
     * Internal exception to indicate that the Operation was cleanly paused.
     */
    public static class PausedException extends CancellationException
    {
        private static final long serialVersionUID = 1L;
    }

    /**
     * The id field name.
     */
    public final static String ID = "id";
    /**
     * The isStateChanging field name.
     */
    public final static String IS_STATE_CHANGING = "isStateChanging";
    /**
     * The state field name.
     */
    public final static String STATE = "state";
    /**
     * The started field name.
     */
    public final static String STARTED = "started";
    /**
     * The progress field name.
     */
    public final static String PROGRESS = "progress";
    /**
     * The isCancelable field name.
     */
    public final static String IS_CANCELABLE = "isCancelable";
    /**
     * The isPausable field name.
     */
    public final static String IS_PAUSABLE = "isPausable";
    /**
     * The isDeterminate field name.
     */
    public final static String IS_DETERMINATE = "isDeterminate";
    /**
     * The isFailureTerminal field name.
     */
    public final static String IS_FAILURE_TERMINAL = "isFailureTerminal";
    
  @Inject BackgroundExecutor    _executor;
    /**
     * Counted down once per run in triggerCompletion. resume() swaps in a fresh latch before
     * restarting, so waitForCompletion always waits on the current run.
     */
    private CountDownLatch     _latch                   = new CountDownLatch(1);    
    /**
     * Set by start() or run() and cleared again by triggerCompletion. While it is true a second
     * start() throws; once cleared, resume() may start the Operation again.
     */
    protected AtomicBoolean    _started                 = new AtomicBoolean(false);
    /**
     * Makes shouldPostConstruct report false after the first postConstruct, so Daos do not run it
     * twice.
     */
    private boolean            _hasPostConstructed      = false;
    @Inject OperationManager   _operationManager;
    @DatabaseField(columnName=Operation.ID, id=true)
    private String             _id                      = null;

    /**
     * Guards _state. Every read and write goes through it, and setState dispatches the state
     * change signal while holding it.
     */
    private Object             _stateLock               = new Object();
    @DatabaseField(columnName=Operation.STATE)
    private OperationState     _state                   = OperationState.INITIALIZED;

    private Throwable          _throwable               = null;
    
    protected T                _progress                = null;
    
    @DatabaseField(columnName=Operation.IS_CANCELABLE)
    protected boolean          _isCancelable            = false;
    
    @DatabaseField(columnName=Operation.IS_PAUSABLE)
    protected boolean          _isPausable              = false;
    
    @DatabaseField(columnName=Operation.IS_DETERMINATE)
    protected boolean          _isDeterminate           = false;
    
    @DatabaseField(columnName=Operation.IS_FAILURE_TERMINAL)
    protected boolean          _isFailureTerminal       = true;
    
    protected ModificationKey  _key                     = null;
    
    protected final Object     _idLock                  = new Object();
    protected final Object     _throwableLock           = new Object();
    protected final Object     _progressLock            = new Object();
    protected final Object     _isFailureTerminalLock   = new Object();
    
    protected OperationOwner   _owner;
    
    @Inject
    SignalFactory                   _signalFactory;
    private SignalFactory.SignalImpl<Operation<T>> _workDoneSignal;
    private SignalFactory.SignalImpl<Operation<T>> _removedSignal;
    private SignalFactory.SignalImpl<Operation<T>> _progressSignal;
    private SignalFactory.SignalImpl<Operation<T>> _stateChangeSignal;
    
    /**
     * Looks in the download table first, then the update table, picked by the owner's type.
     * Returns null when neither table has the id, or when the owner is neither a Folio nor a
     * Section.
     */
    public static Operation<?> getOperationById(OperationOwner owner, String id) throws SQLException {
      Operation<?> op = null;
      
      // Select table to query on based on owner.
      if (owner instanceof Folio) {
        // Query downloads table
        op = (Operation<?>) FolioDownload.getDao().queryForId(id);
        if (op != null) return op;

        // Query updates table
        op = (Operation<?>) FolioUpdate.getDao().queryForId(id);
        if (op != null) return op;
        
        // Couldn't find the Operation
        DpsLog.w(DpsLogCategory.DATABASE, "Unable to load Operation associated with Folio [%s]", id);
      } else if (owner instanceof Section) {
        // Query downloads table
        op = (Operation<?>) SectionDownload.getDao().queryForId(id);
        if (op != null) return op;

        // Query updates table
        op = (Operation<?>) SectionUpdate.getDao().queryForId(id);
        if (op != null) return op;
        
        // Couldn't find the Operation
        DpsLog.w(DpsLogCategory.DATABASE, "Unable to load Operation associated with Section [%s]", id);
      }
      
      return null;
    }
    
    @DatabaseField(columnName=Operation.IS_STATE_CHANGING)
    private boolean         _isStateChanging;
    
    /** 
     * Constructs a new Operation.
     */
    public Operation() { }

    /**
     * Constructs a new Operation.
     * 
     * @param isStateChanging Specifies if this Operation is a state changing Operation. 
     *                        i.e. it will delete or modify files or records on disk.
     */
    protected Operation(boolean isStateChanging)
    {
        _isStateChanging = isStateChanging;
    }
    
    /**
     * Performs post construct actions on this object after injection is completed.
     * This should be called once all injections and settings have been performed on this object.
     * (Normally this should be called by the factory or whatever is constructing your Operation object.)
     */
    @Override
    public void postConstruct() {
      // Set first, so a Dao asking shouldPostConstruct during registration already gets false.
      _hasPostConstructed = true;
      
      // An Operation restored with state ACTIVE is not running in this new object, so it is shown
      // as PAUSED and resume() can start it again.
      if(isActive())
      {
          _state = OperationState.PAUSED;
      }
      
      // Initialize Signals
      _workDoneSignal = _signalFactory.createSignal();
      _removedSignal = _signalFactory.createSignal();
      _progressSignal = _signalFactory.createSignal();
      _stateChangeSignal = _signalFactory.createSignal();

      // Register ourselves with OperationManager
      _operationManager.registerOperation(this);
    }
    
    /**
     * Determines if Daos should call postConstruct after constructing this object.
     * 
     * @return True if postConstruct has not been called yet, false otherwise.
     */
    @Override
    public boolean shouldPostConstruct() {
      return !_hasPostConstructed;
    }
    
    /**
     * Sets the owner of this Operation after the Operation has been created.
     * 
     * @param owner The OperationOwner associated with this operation.
     */
    public void setOwner(OperationOwner owner)
    {
        // A null owner is ignored and leaves any earlier owner in place.
        if(owner != null)
        {
            this._owner = owner;
            _owner.registerOperation(this);
        }
    }
    
    /**
     * This method will start this Operation. This method may only be called once for each Operation.
     * 
     * @param executor The Executor to send this OPeration to.
     * @throws DoubleStartException Thrown if this method is called more than once per Operation.
     */
    public void start(Executor executor) throws DoubleStartException
    {
        // The atomic getAndSet lets exactly one of several concurrent callers through.
        if(_started.getAndSet(true))
        {
            throw new DoubleStartException("An Operation can't be started more than once");
        }
        
        executor.execute(this);
    }
    
    @Override
    public void run()
    {
        // WARNING: IF THIS METHOD IS OVERRIDDEN IN A SUBCLASS, THE FOLLOWING CODE MUST BE COPIED INTO THE OVERRIDDEN METHOD
        Thread currentThread = Thread.currentThread();
        String oldName = currentThread.getName();
        // Names the worker thread after the class and identity hash, e.g. "FolioDownload@1b2c3d".
        // The old name is restored at the end of run().
        currentThread.setName(this.getClass().getSimpleName() + "@" + Integer.toHexString(this.hashCode()));
        // Covers a run() entered without start(), so triggerCompletion still counts the latch
        // down.
        _started.set(true);
        
        try
        {
            // When the state is not INITIALIZED (PAUSED, or ACTIVE after resume), this waits out a
            // pause or throws for cancel or suspend. For ACTIVE it returns at once.
            if(!compareAndSetState(OperationState.INITIALIZED, OperationState.ACTIVE))
            {
                checkForInterruption();
            }
             
            doWork();

            // Only an ACTIVE Operation becomes COMPLETED. A pause or cancel arriving during
            // doWork() is handled by the check below.
            if(!compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED))
            {
                checkForInterruption();
                // The state changed during doWork(); once any pause has been resumed, mark as COMPLETED.
                compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED);
            }
        }
        catch (SuspensionException e)
        {
            this.setState(OperationState.SUSPENDED);
        }
        catch (PausedException e)
        {
            // The Operation stays PAUSED so resume() can start it again.
        }
        catch (CancellationException e)
        {
            this.setState(OperationState.CANCELLED);
        }
        catch (Throwable t)
        {
            DpsLog.e(DpsLogCategory.OPERATIONS, t);
            
            synchronized(_throwableLock)
            {
                _throwable = t;
            }
            
            this.setState(OperationState.FAILED);
            
            // A non-terminal failure skips cleanUp, so partial work survives.
            if(isFailureTerminal())
            {
                cleanUp();
            }
        }

        // Passing false keeps a non-terminal FAILED Operation registered with its owner and the
        // OperationManager.
        try { triggerCompletion(false); } catch (OperationException e) {
          DpsLog.e(DpsLogCategory.OPERATIONS, e);
        }
        
        currentThread.setName(oldName);
    }
    
    
    
    /**
     * This method tells the <code>Operation</code> to do work until it is cancelled or completible.
     * This is the main method that must be overridden to implement operator-specific work.
     * 
     * @throws Throwable Throws any Throwable an Operation may encounter while doing work. Best practice is for all doWork() methods to throw Throwable.
     */
    protected void doWork() throws Throwable { }
    
    /**
     * The first block runs once per start, because _started is cleared here. Unless force is
     * true, the removal block is skipped for a PAUSED Operation, and for a FAILED one when
     * failures are not terminal.
     * Requires an owner to have been set.
     */
    protected void triggerCompletion(boolean force) throws OperationException {
      if (_started.getAndSet(false)) {
        // A zero count while _started is still true means completion ran twice without resume()
        // replacing the latch.
        if (_latch.getCount() == 0) { 
          throw new OperationException(OperationException.DOUBLE_COMPLETION, "triggerCompletion has already been called!");
        }
        
        _latch.countDown();

        _workDoneSignal.dispatch(this);
      }
        
      if (force || (getState() != OperationState.PAUSED && (getState() != OperationState.FAILED || isFailureTerminal()))) {
        // Notify the owner we have completed work.
        _owner.operationComplete(this);
        _operationManager.operationComplete(this);
        
        // Operation has been removed from the system
        _removedSignal.dispatch(this);
      }
    }
    
    /**
     * Checks to see if the operation was cancelled or suspended. If it was, a RuntimeException is thrown. 
     * If it was paused, it waits until it is resumed.
     * 
     * @param throwOnPause If the operation is paused, this method will throw an Exception if this param is true. 
     *                     If false, Operation will sit on resume() until Operation is resumed or cancelled/suspended.
     * @throws InterruptedException If waiting for the resume was interrupted for any other reason. 
     */
    protected synchronized void checkForInterruption(boolean throwOnPause) throws InterruptedException
    {
        if(wasInterrupted())
        {
            // Not paused here means CANCELLED or SUSPENDED. Only a cancel runs cleanUp; a suspend
            // keeps the work done so far.
            if(!isPaused())
            {
                if(isCancelled() == true)
                {
                    cleanUp();
                    throw new CancellationException();
                }
                else
                {
                    throw new SuspensionException();
                }
            }
            
            try
            {
                if(throwOnPause)
                {
                    throw new PausedException();
                }
                
                waitForResume();
            }
            catch (InterruptedException ex)
            {
            	// waitForResume signals a cancel or suspend by throwing InterruptedException. Map
            	// that back to the matching exception and rethrow any other interrupt.
            	if (isCancelled() == true)
                {
                    cleanUp();
                    throw new CancellationException();
                }
                else if(isSuspended() == true)
                {
                    throw new SuspensionException();
                }
            	
                throw ex;
            }
        }
    }
    
    /**
     * Checks to see if the operation was cancelled or suspended. If it was, a RuntimeException is thrown. 
     * If it was paused, it waits until it is resumed.
     * 
     * @throws InterruptedException If waiting for the resume was interrupted for any other reason. 
     */
    protected void checkForInterruption() throws InterruptedException
    {
        checkForInterruption(false);
    }

    /**
     * This checks for interruption in an operation.
     * 
     * @return True if the Operation was interrupted, false otherwise.
     */
    protected boolean wasInterrupted()
    {
        synchronized(_stateLock)
        {
            // INITIALIZED, ACTIVE, COMPLETED and FAILED do not count as interruptions.
            return _state == OperationState.PAUSED
                    ||_state == OperationState.CANCELLED
                    ||_state == OperationState.SUSPENDED;
        }
    }
    
    /**
     * Will sit on resume() waiting to be notified that the Operation has been either resumed or cancelled.
     * 
     * @throws InterruptedException Thrown if the Operation is cancelled or suspended.
     */
    protected void waitForResume() throws InterruptedException
    {
        // Caller must hold this monitor; checkForInterruption does. The loop re-checks the state
        // after every wake-up, so spurious wake-ups keep waiting.
        while (true)
        {
        	if (getState() != OperationState.PAUSED) {
        		break;
        	}
        	wait();
        	
        	synchronized(_stateLock)
	        {	        	
	        	// cancel() and suspend() set the state and then notifyAll. Here a halt is turned
	        	// into an exception that ends the wait.
	        	if (_state == OperationState.CANCELLED || _state == OperationState.SUSPENDED) {
	        		throw new InterruptedException("Operation was halted via cancel or suspend");
	        	}
	        }
        }
    }
    
    /**
     * Dispatches only when the value changes, compared with equals. While nothing is stored yet,
     * every call dispatches. The null check covers calls made before postConstruct.
     */
    protected void updateProgress(T progress) {
      synchronized (_progressLock) {
        if(_progress == null || !_progress.equals(progress)) {
          setProgress(progress);
          
          if (_progressSignal != null) {
            _progressSignal.dispatch(this);
          }
        }
      }
    }
    
    protected void setProgress(T progress) {
      synchronized (_progressLock) {
        _progress = progress;
      }
    }
    
    /**
     * Hook run on cancel and on a terminal failure. Subclasses remove their partial work here.
     */
    protected void cleanUp()
    {
    	// No action by default
    }

    /**
     * Compares the current state with an expected state and if they are the same, transitions to a new state.
     * 
     * @param expected The expected state.
     * @param newState The state to transition to if the expected state matches.
     * @return True if the state was successfully updated. False otherwise.
     */
    public boolean compareAndSetState(OperationState expected, OperationState newState)
    {
        // The compare and the set happen under one hold of _stateLock; setState re-enters the same
        // monitor.
        synchronized (_stateLock)
        {
            if(_state.equals(expected) == true)
            {
                setState(newState);
                return true;
            }
            
            return false;
        }
    }

    /**
     * Pauses this Operation (if it is pausable).
     * 
     * @return True if the Operation was successfully paused. False otherwise
     */
    public boolean pause()
    {
        // Already PAUSED counts as success. Otherwise a pause needs _isPausable and an ACTIVE or
        // INITIALIZED state. The worker thread only notices at its next checkForInterruption.
        synchronized (_stateLock)
        {
            if(_state.equals(OperationState.PAUSED) == false)
            {
                if(_isPausable == true && (_state.equals(OperationState.ACTIVE) || _state.equals(OperationState.INITIALIZED)))
                {
                    setState(OperationState.PAUSED);
                }
                else
                {
                    return false;
                }
            }
            
            return true;
        }
    }

    /**
     * Resumes this Operation (if it is paused), or starts it again if it is not running.
     * 
     * @return True if the Operation was successfully resumed or started. False otherwise.
     */
    public boolean resume()
    {
        boolean operationWasPaused = false;
        
        // Lock order is this, then _stateLock, matching checkForInterruption. notifyAll needs the
        // monitor of this.
        synchronized(this)
        {
        	synchronized (_stateLock)
            {
                if(_state.equals(OperationState.PAUSED) == true)
                {
                	setState(OperationState.ACTIVE);
                    this.notifyAll();
                    
                    operationWasPaused = true;
                }            	
            }
        }

        // Not running, either never started or finished an earlier run. Reset and start again on
        // the injected executor. The state is already ACTIVE, so run() skips the INITIALIZED check
        // and goes straight to doWork().
        if(_started.get() == false)
        {
        	try {
        		setState(OperationState.ACTIVE);
        		_throwable = null;
        		_latch = new CountDownLatch(1);
        		start(_executor);
        		operationWasPaused = true;
        	} catch(DoubleStartException ex) {
        		DpsLog.w(DpsLogCategory.OPERATIONS, ex, "Tried to start this operation [%s], but it was already started.", this);
        	}
        }
        
        return operationWasPaused;
    }

    /**
     * Cancels this operation (if it is cancelable).
     * 
     * @return True if the Operation was cancelled, false otherwise.
     */
    public boolean cancel()
    {
    	// A non-cancelable Operation is left untouched and false is returned. Otherwise the state
    	// becomes CANCELLED from any current state.
    	boolean wasFailed = false;
    	boolean operationWasCancelled = true;
    	
    	if(_isCancelable == true)
        {
            synchronized (_stateLock)
            {
                if(_state == OperationState.FAILED) {
                	wasFailed = true;	
                }
                
            	setState(OperationState.CANCELLED);
            }

            // No worker thread will observe the cancel when the Operation is not running or has
            // already FAILED, so clean up and remove it here.
            if(_started.get() == false || wasFailed == true)
            {
            	cleanUp();
            	try   { triggerCompletion(true); }
            	catch (OperationException e) { DpsLog.e(DpsLogCategory.OPERATIONS, e); }
            }
            else
            {
            	// Manually unpause this operation so it can die
	        	synchronized(this)
	        	{
	        		this.notifyAll();
	        	}
            }                		
        }
        else
        {
        	operationWasCancelled = false;
        }

    	return operationWasCancelled;
    }
    
    /**
     * Suspends this operation, does not care if operation is cancelable.
     * 
     * @return Always true.
     */
    public boolean suspend()
    {
      // Same flow as cancel() but without cleanUp and without checking _isCancelable.
      boolean wasFailed = false;
      
      synchronized (_stateLock) {
        if (_state == OperationState.FAILED) {
            wasFailed = true;
          }
        
        setState(OperationState.SUSPENDED);
      }
      
      if(_started.get() == false || wasFailed == true) {
        try   { triggerCompletion(true); }
        catch (OperationException e) { DpsLog.e(DpsLogCategory.OPERATIONS, e); }
      } else {
        // Manually unpause this operation so it can die
        synchronized(this) {
          this.notifyAll();
        }
      }
      
      return true;
    }
    
    /**
     * Gets the Operation's id.
     * 
     * @return
     *     The internal ID of this operation.
     */
    public String getId()
    {
        synchronized (_idLock)
        {
            return _id;
        }
    }
    
    /**
     * Set the Operation's id.
     * 
     * @param id
     *     The id of this operation.
     *     
     *     NOTE: ONLY OPERATIONMANAGER SHOULD EVER SET THE ID.
     */
    void setId(String id) 
    {
        synchronized (_idLock)
        {
            _id = id;
        }
    }
    
    /**
     * Gets the owner of this Operation.
     * 
     * @return The OperationOwner that owns this Operation.
     */
    public OperationOwner getOwner()
    {
        return _owner;
    }
    
    /**
     * Gets the state of this operation.
     * 
     * @return the state
     */
    public OperationState getState()
    {
        synchronized (_stateLock)
        {
            return _state;
        }
    }
    
    /**
     * Sets the state of this Operation. Use with caution.
     * 
     * @param newState The new state of this Operation.
     * @return The old state that this Operation was overwriting.
     */
    protected OperationState setState(OperationState newState)
    {
        synchronized (_stateLock)
        {
            OperationState oldState = _state;
        	
            // Setting the same state again returns it without dispatching a signal.
            if(_state.equals(newState) == false)
            {
                _state = newState;
                _stateChangeSignal.dispatch(this);
            }
            
            return oldState;
        }
    }
    
    /**
     * This tells whether or not this Operation is in the ACTIVE state.
     * 
     * @return true if this Operation is currently active. false otherwise.
     */
    public boolean isActive()
    {
    	return getState() == OperationState.ACTIVE;
    }
    
    /**
     * This tells whether or not this operation is cancelled.
     * 
     * @return true if this operation is cancelled. false otherwise.
     */
    public boolean isCancelled()
    {
    	return getState() == OperationState.CANCELLED;
    }
    
    /**
     * This tells whether or not this operation is paused.
     * 
     * @return true if this operation is paused. false otherwise.
     */
    public boolean isPaused()
    {
    	return getState() == OperationState.PAUSED;
    }
    
    /**
     * This tells whether or not this Operation is suspended.
     * 
     * @return True if suspended, false otherwise.
     */
    public boolean isSuspended()
    {
    	return getState() == OperationState.SUSPENDED;
    }
    
    /**
     * gets the completion status of the thread
     * 
     * @return the completion status
     */
    public boolean isDone()
    {
    	// Relies on enum order: COMPLETED, FAILED, CANCELLED and SUSPENDED are declared from
    	// COMPLETED onward.
    	return getState().compareTo(OperationState.COMPLETED) >= 0;
    }
    
    /**
     * gets the cancelable status of the thread
     * 
     * @return the cancelable status
     */
    public boolean isCancelable()
    {
        return _isCancelable;
    }
    
    public boolean isPausable()
    {
        return _isPausable;
    }
    
    public boolean isDeterminate()
    {
        return _isDeterminate;
    }
    
    public boolean isFailureTerminal()
    {
        synchronized (_isFailureTerminalLock)
        {
            return _isFailureTerminal;
        }
    }
    
    /**
     * Gets the current progress of the Operation.
     * 
     * @return The current progress of the Operation, null if no progress has been set.
     */
    public T getProgress()
    {
        synchronized (_progressLock)
        {
            return _progress;
        }
    }

    /**
     * Gets the throwable that was caught to cause FAILED state of the Operation (if applicable).
     * 
     * @return The throwable that was caught. null otherwise.
     */
    public Throwable getThrowable()
    {
        synchronized (_throwableLock)
        {
            return _throwable;
        }
    }

    /**
     * This tells whether or not this is a state changing Operation.
     * 
     * @return true if this is a state changing Operation. false otherwise. (STATE CHANGING MEANS MAY DELETE FILES FROM DISK)
     */
    public boolean isStateChanging()
    {
    	return _isStateChanging;
    }
    
	public void waitForCompletion(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException, OperationException
	{
	    // INITIALIZED and PAUSED come before ACTIVE in the enum, so waiting on them throws error
	    // 901.
	    if (getState().compareTo(OperationState.ACTIVE) < 0) {
        throw new OperationException(OperationException.INVALID_OPERATION_STATE, "Cannot wait for completion of an Operation in state: " + getState());
      }

	    // Returns normally once the run ends, whatever its outcome. Callers check getState() or
	    // getThrowable() afterwards.
	    if(!_latch.await(timeout, unit)) {
			throw new TimeoutException("Operation did not complete before the specified timeout");
	    }
	}	
    
	public Signal<Operation<T>> getWorkDoneSignal() { return _workDoneSignal; }
	public Signal<Operation<T>> getStateChangeSignal() { return _stateChangeSignal; }
	public Signal<Operation<T>> getRemovedSignal() { return _removedSignal; }
	public Signal<Operation<T>> getProgressSignal() { return _progressSignal; }
	
	public void provideKey(ModificationKey key) {
	  _key = key;
	}
}
