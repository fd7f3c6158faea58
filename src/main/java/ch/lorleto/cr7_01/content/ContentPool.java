/*
 * Keeps recyclable content in one bounded LIFO stack per concrete class, all held in a static map
 * guarded by the map's own lock. returnContent calls onExitFar on the content and stores it.
 * takeContent hands back the most recently returned instance, or null. setMaxPoolSize bounds a
 * class's stack, which holds 3 items unless changed.
 */
package ch.lorleto.cr7_01.content;

import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;

import java.util.HashMap;
import java.util.Stack;

/**
 * Provides a pool of available folio view content that can be requested as needed by folio view instances.
 */
public class ContentPool
{
    /**
     * Keyed by getClass(), so a subclass gets its own stack and takeContent must be given the
     * exact runtime class.
     */
    private final static HashMap<Class<?>, ContentPoolStack> _returnedContent = new HashMap<Class<?>, ContentPoolStack>();

    public static void returnContent(IContent content)
    {
        if (content.getView().getParent() != null) {
            throw new IllegalArgumentException("Content made available for recycling must not be attached to a parent view.");
        }

        // Runs before the push and outside the lock, so the content is told to leave far range
        // even if a full stack then drops it.
        content.getLifecycleDelegate().onExitFar();

        Class<?> classType = content.getClass();

        synchronized (_returnedContent) {
            ContentPoolStack contentStack = _returnedContent.get(classType);

            if (contentStack == null) {
                contentStack = new ContentPoolStack();
                _returnedContent.put(classType, contentStack);
            }

            contentStack.push(content);
        }

        //*** DEBUG START ***
        DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Making content of class type %s available for later reuse.", classType);
        //*** DEBUG END ***
    }

    public static IContent takeContent(Class<?> classType)
    {
        IContent content = null;

        synchronized (_returnedContent) {
            ContentPoolStack contentStack = _returnedContent.get(classType);

            if (contentStack != null && contentStack.size() > 0) {
                //*** DEBUG START ***
                DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Reusing content of class type %s", classType);
                //*** DEBUG END ***

                content = contentStack.pop();
            }
        }

        return content;
    }

    public static void setMaxPoolSize(Class<?> classType, int maxSize)
    {
        synchronized (_returnedContent) {
            ContentPoolStack thumbnailCache = _returnedContent.get(classType);

            if (thumbnailCache == null) {
                thumbnailCache = new ContentPoolStack();
                _returnedContent.put(classType, thumbnailCache);
            }

            thumbnailCache.setMaxPoolSize(maxSize);
        }
    }

    private static class ContentPoolStack extends Stack<IContent>
    {
        private static final long serialVersionUID = 42L;
        private static final int DEFAULT_MAX_POOL_SIZE = 3;

        private int _maxPoolSize = DEFAULT_MAX_POOL_SIZE;

        public ContentPoolStack()
        {
            super();
        }

        @Override
        public IContent push(IContent content)
        {
            IContent item;

            // A full stack silently drops the item and returns null; for example, with the default
            // limit of 3, the fourth returned view of a class is not kept.
            if (size() >= _maxPoolSize) {
                item = null;
            }
            else {
                item = super.push(content);
            }

            return item;
        }

        public void setMaxPoolSize(int maxSize)
        {
            // Negative sizes clamp to 0, which turns pooling off for the class. Shrinking pops the
            // newest items first, so a stack of 3 cut to 1 keeps only the oldest.
            _maxPoolSize = (maxSize <= 0) ? 0 : maxSize;

            while (size() > _maxPoolSize) {
                pop();
            }

            ensureCapacity(_maxPoolSize);
        }
    }
}
