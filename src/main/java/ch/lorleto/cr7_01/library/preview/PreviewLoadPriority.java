package ch.lorleto.cr7_01.library.preview;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Place of a preview load in the provider's queue. Loads for covers in view go before those for
 * the memory window, which go before those for the disk window. Within one reason the latest
 * request goes first, so covers that just scrolled into view load before the ones scrolled past.
 */
public class PreviewLoadPriority implements Comparable<PreviewLoadPriority>
{
    /**
     * Why a preview is loaded. Declaration order is the load order.
     */
    public enum LoadReason
    {
        IN_VIEW, MEMORY_CACHE, DISK_CACHE
    }

    /** Shared by every generator, so requests of all covers are ordered by time. */
    private static final AtomicLong SEQUENCE = new AtomicLong();

    private final LoadReason _reason;
    private final long _sequence;

    private PreviewLoadPriority(LoadReason reason, long sequence)
    {
        _reason = reason;
        _sequence = sequence;
    }

    /**
     * @return -1 if this load goes first, 1 if it goes after rhs.
     */
    @Override
    public int compareTo(PreviewLoadPriority rhs)
    {
        if (_reason != rhs._reason)
        {
            return _reason.compareTo(rhs._reason) < 0 ? -1 : 1;
        }
        return Long.compare(rhs._sequence, _sequence);
    }

    /**
     * Hands out priorities for one reason, each newer than the last.
     */
    public static class PreviewLoadPriorityGenerator
    {
        private final LoadReason _reason;

        public PreviewLoadPriorityGenerator(LoadReason reason)
        {
            _reason = reason;
        }

        public PreviewLoadPriority generate()
        {
            return new PreviewLoadPriority(_reason, SEQUENCE.incrementAndGet());
        }
    }
}
