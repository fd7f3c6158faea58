package ch.lorleto.cr7_01.content;

import ch.lorleto.cr7_01.content.delegates.IContentLifecycle;

/**
 * Determines where a load task is placed in the scheduler's queue.
 * It is ordered in a top-down manner with each priority parameter being
 * finer-grained than the parameter that comes before it.
 * <ul>
 * <li>1st priority = contentType - tile backgrounds are ordered ahead of all
 * other content types.</li>
 * <li>2nd priority = lifecycleState - a higher lifecycle state is loaded
 * first.</li>
 * <li>3rd priority = stateSubPriority - orders the content within a particular
 * lifecycle state; ties are broken by the content type ordinal.</li>
 * </ul>
 */
public class LoadPriority implements Comparable<LoadPriority> {
    /** The content type. */
    private final ContentType _contentType;

    /** The lifecycle state of the content. */
    private final IContentLifecycle.LifecycleState _lifecycleState;

    /** The state sub priority. */
    private final LoadSubPriority _stateSubPriority;

    /** The Enum ContentType. */
    public enum ContentType {
        /**
         * Declaration order matters: when lifecycle state and sub priority tie, compareTo puts the
         * higher ordinal first. For example, OVERLAY (2) goes ahead of TILE_VIEWPORT (1).
         * Reordering these constants changes the load order.
         */
        OVERLAY_VIEWPORT, TILE_VIEWPORT, OVERLAY, TILE_FOREGROUND, OVERLAY_BACKGROUND, TILE_BACKGROUND
    }
    
    /**
     * Instantiates a new load priority.
     *
     * @param contentType the content type
     * @param lifecycleState the lifecycle state
     * @param stateSubPriority subPriority used for comparison within the same
     * ContentType and LifecycleState.
     */
    public LoadPriority(ContentType contentType, IContentLifecycle.LifecycleState lifecycleState, LoadSubPriority stateSubPriority) {
        // Only the sub priority is checked here. compareTo dereferences the sub priority whenever
        // lifecycle states tie, and it reads the lifecycle state for every pair unless the
        // TILE_BACKGROUND rule decides first.
        if (stateSubPriority == null) {
            throw new IllegalArgumentException("stateSubPriority must not be null.");
        }
        _contentType = contentType;
        _lifecycleState = lifecycleState;
        _stateSubPriority = stateSubPriority;
    }
    
    /**
     * Determines order between two objects.
     *
     * @param rhsContentPriority the rhs content priority
     * @return -1 this object has higher priority than the one rhsContentPriority,
     *         1 if it is lower and 0 if they're both the same.
     */
    @Override
    public int compareTo(LoadPriority rhsContentPriority) {
        // null <after> other.
        if (rhsContentPriority == null) {
            // A negative result means this task is loaded earlier, so a null argument always sorts
            // after any instance.
            return -1;
        }
        
        // promote certain priorities for different contentTypes when compared
        // i.e. cannot just compare by ordinal index anymore
        if (_contentType == ContentType.TILE_BACKGROUND) {
          // Two TILE_BACKGROUND priorities fall through and are ordered by lifecycle state like
          // any other pair.
          if (rhsContentPriority._contentType != ContentType.TILE_BACKGROUND) {
            return -1;
          }
        } else if (rhsContentPriority._contentType == ContentType.TILE_BACKGROUND) {
          return 1;
        }

        // compare by lifecycle state
        if (_lifecycleState.ordinal() > rhsContentPriority._lifecycleState.ordinal()) {
            // A higher lifecycle ordinal wins, which is the reverse of the sub priority, where the
            // smaller value wins.
            return -1;
        }
        else if (rhsContentPriority._lifecycleState.ordinal() > _lifecycleState.ordinal()) {
            return 1;
        }

        // compare by subPriority
        int result = _stateSubPriority.compareTo(rhsContentPriority._stateSubPriority);
        
        // The difference is clamped to -1..1. For example, this TILE_FOREGROUND (3) against
        // OVERLAY (2) gives 2 - 3 = -1, so this loads first.
        if (result == 0)
            result = Math.min(1, Math.max(-1, rhsContentPriority._contentType.ordinal() - _contentType.ordinal()));

        return result;
    }

    /**
     * Gets the content type.
     *
     * @return the content type
     */
    public ContentType getContentType() {
        return _contentType;
    }

    /**
     * Gets the lifecycle state.
     *
     * @return the lifecycle state
     */
    public IContentLifecycle.LifecycleState getLifecycleState() {
        return _lifecycleState;
    }
    
    /**
     * Gets the sub priority.
     *
     * @return the subPriority
     */
    public LoadSubPriority getSubPriority() {
        return _stateSubPriority;
    }

    @Override
    public String toString() {
        return "content type:" + _contentType + ", lifecycle state:" + _lifecycleState + ", page distance:"
                + _stateSubPriority;
    }
}
