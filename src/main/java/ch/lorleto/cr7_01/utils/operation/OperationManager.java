package ch.lorleto.cr7_01.utils.operation;

import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.utils.concurrent.BackgroundExecutor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This OperationManager keeps track of all Operations in the DPS.
 */
@Singleton
public class OperationManager
{
    private ReentrantReadWriteLock      _lock                = new ReentrantReadWriteLock();
    private Lock                        _readLock            = _lock.readLock();
    private Lock                        _writeLock           = _lock.writeLock();
    private Map<String, Operation<?>>   _currentOperations;
    /**
     * Holds one id computed ahead of time on the executor. generateOperationId takes it and queues
     * the next one.
     */
    private FutureTask<String>          _uuidRequest         = null;
    
    private static final String NATIVE_OP_TOKEN = "Native-";
    
    private Callable<String> _uuidCallable = new Callable<String>() {
      @Override
      public String call() throws Exception {
        return NATIVE_OP_TOKEN + UUID.randomUUID();
      }
    };
    
    BackgroundExecutor _executor;
    
    /**
     * Constructs the OperationManager.
     */
    @Inject
    public OperationManager(BackgroundExecutor executor)
    {
        _currentOperations = new HashMap<String, Operation<?>>();
        _executor = executor;
        _uuidRequest = new FutureTask<String>(_uuidCallable);
        _executor.execute(_uuidRequest);
    }
    
    /**
     * Gets an unmodifiable map of all current operations, keyed by id. No Operation will be null.
     * 
     * @return A Map of all current active Operations.
     */
    public Map<String, Operation<?>> getCurrentOperations()
    {
        _readLock.lock();
        try
        {
            // A read-only snapshot taken under the lock.
            return Collections.unmodifiableMap(new HashMap<String, Operation<?>>(_currentOperations));
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    /**
     * Registers an Operation with the OperationManager. Used by Operation.postConstruct()
     * 
     * @param operation The Operation being started.
     */
    void registerOperation(Operation<?> operation)
    {
        _writeLock.lock();
        try
        {
            // A restored Operation keeps its id. If generating an id in the background fails, the
            // id is generated directly instead.
            if(operation.getId() == null) {
              try
              {
                operation.setId(generateOperationId());
              }
              catch (InterruptedException e)
              {
                Thread.currentThread().interrupt();
                DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected InterruptionException when generating Operation ID");
                operation.setId(NATIVE_OP_TOKEN + UUID.randomUUID());
              }
              catch (ExecutionException e)
              {
                DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected ExecutionException when generating Operation ID");
                operation.setId(NATIVE_OP_TOKEN + UUID.randomUUID());
              }
            }
            
            _currentOperations.put(operation.getId(), operation);
        }
        finally
        {
            _writeLock.unlock();
        }
    }
    
    /**
     * This method shall be called by Operations when they have finished all their work.
     * 
     * @param operation The Operation that has finished all its work.
     */
    void operationComplete(Operation<?> operation)
    {
        _writeLock.lock();
        try
        {
            _currentOperations.remove(operation.getId());
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    private String generateOperationId() throws InterruptedException, ExecutionException {
      try {
        // Blocks until the background task finishes. Always called under the write lock, so only
        // one thread replaces _uuidRequest.
        return _uuidRequest.get();
      } finally {
        // Runs even on failure, so a failed request is never handed out again.
        _uuidRequest = new FutureTask<String>(_uuidCallable);
        _executor.execute(_uuidRequest);
      }
    }
}
