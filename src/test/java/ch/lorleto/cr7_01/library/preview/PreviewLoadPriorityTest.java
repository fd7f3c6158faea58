/*
 * Checks the ordering of PreviewLoadPriority values produced by three generators, one per
 * LoadReason. A smaller value compares first: IN_VIEW ranks before MEMORY_CACHE, and MEMORY_CACHE
 * before DISK_CACHE. Within IN_VIEW, a later generate() ranks before an earlier one.
 */
package ch.lorleto.cr7_01.library.preview;

import static org.junit.Assert.assertTrue;

import ch.lorleto.cr7_01.library.preview.PreviewLoadPriority.LoadReason;
import ch.lorleto.cr7_01.library.preview.PreviewLoadPriority.PreviewLoadPriorityGenerator;

import org.junit.Test;

public class PreviewLoadPriorityTest
{
    @Test
    public void coversInViewLoadFirstAndTheLatestRequestBeforeEarlierOnes()
    {
        PreviewLoadPriorityGenerator inView = new PreviewLoadPriorityGenerator(LoadReason.IN_VIEW);
        PreviewLoadPriorityGenerator memory = new PreviewLoadPriorityGenerator(LoadReason.MEMORY_CACHE);
        PreviewLoadPriorityGenerator disk = new PreviewLoadPriorityGenerator(LoadReason.DISK_CACHE);

        // The calls are interleaved across generators. memoryPrefetch is generated before
        // laterCover but still ranks after both in-view covers, so the reason outweighs the moment
        // of generation.
        PreviewLoadPriority earlierCover = inView.generate();
        PreviewLoadPriority memoryPrefetch = memory.generate();
        PreviewLoadPriority laterCover = inView.generate();
        PreviewLoadPriority diskPrefetch = disk.generate();

        assertTrue(laterCover.compareTo(earlierCover) < 0);
        assertTrue(earlierCover.compareTo(memoryPrefetch) < 0);
        assertTrue(memoryPrefetch.compareTo(diskPrefetch) < 0);
        // The reverse comparison is checked too, so the ordering must be antisymmetric and not
        // merely return negative values.
        assertTrue(diskPrefetch.compareTo(memoryPrefetch) > 0);
    }
}
