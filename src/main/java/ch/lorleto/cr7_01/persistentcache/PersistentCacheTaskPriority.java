package ch.lorleto.cr7_01.persistentcache;

/**
 * Priority of a persistent cache task, used to choose from the pending tasks.
 */
public class PersistentCacheTaskPriority implements Comparable<PersistentCacheTaskPriority> {
    /**
     * Declaration order is the priority order, so reordering these constants changes which task
     * type ranks higher.
     */
    public enum PersistentCacheTaskType {
        READ,
        WRITE,
        PURGE
    }
    
    private final PersistentCacheTaskType _taskType;

    public PersistentCacheTaskPriority(PersistentCacheTaskType taskType) 
    {
        _taskType = taskType;
    }

    @Override
    public int compareTo(PersistentCacheTaskPriority other) {
        // Any task compares as less than null.
        if (other == null) return -1;

        // Order by the ordinal of the task type.
        PersistentCacheTaskType otherTaskType = other.getTaskType();
        // Only the sign is kept. For example, READ (0) against PURGE (2) gives -2, so compareTo
        // returns 1 and READ ranks above PURGE.
        int priorityDelta = this._taskType.ordinal() - otherTaskType.ordinal();

        // A task type with a higher ordinal compares as "less" than one with a lower ordinal,
        // so READ is "greater" than WRITE.
        if (priorityDelta == 0)
            return 0;
        else if (priorityDelta <= 0)
            return 1;
        else
            return -1;
            
    }

    public PersistentCacheTaskType getTaskType() {
        return _taskType;
    }

    @Override
    public String toString() {
        return "task type:" + _taskType;
    }

   
}
