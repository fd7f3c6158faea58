/*
 * Pins the visiting order of DpsIterator over the items 0 to 5: walk logs each step as item@index
 * d distance, reading index and distance before next, and stops after max steps.
 */
package ch.lorleto.cr7_01.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DpsIteratorTest {

    private static final List<Integer> LIST = Arrays.asList(0, 1, 2, 3, 4, 5);

    private static String walk(DpsIterator<Integer> it, int max) {
        List<String> steps = new ArrayList<String>();
        while (it.hasNext() && steps.size() < max) {
            int index = it.getIndexOfNextItem();
            int distance = it.getDistanceOfNextItem();
            steps.add(it.next() + "@" + index + "d" + distance);
        }
        return steps.toString();
    }

    @Test
    public void walksWindowThenOutwardHigherIndexFirst() {
        // The window 2 to 3 comes at distance 0, then each ring outward, with the higher index 4
        // before 1.
        assertEquals("[2@2d0, 3@3d0, 4@4d1, 1@1d1, 5@5d2, 0@0d2]",
                walk(new DpsIterator<Integer>(LIST, 2, 3, DpsIterator.TraversalType.OUTWARD_HIGH_INDEX_FIRST), 10));
    }

    @Test
    public void wrapAroundWalksModuloSize() {
        // Wrapping modulo 6, distance 2 reaches 3 and 5, and 4 shows twice at distance 3; max 7
        // ends the walk there.
        assertEquals("[1@1d0, 2@2d1, 0@0d1, 3@3d2, 5@5d2, 4@4d3, 4@4d3]",
                walk(new DpsIterator<Integer>(LIST, 1, DpsIterator.TraversalType.OUTWARD_HIGH_INDEX_FIRST, true), 7));
    }
}
