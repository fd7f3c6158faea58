/*
 * Checks that a SignalingArrayList fires its add, remove and reorder signals with the affected
 * elements. Handlers from recorder append the signal name plus that list to one shared log, and
 * the whole log is compared after a fixed series of calls.
 */
package ch.lorleto.cr7_01.signal.collection;

import static org.junit.Assert.assertEquals;

import ch.lorleto.cr7_01.signal.Signal;
import ch.lorleto.cr7_01.signal.SignalFactory;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SignalingArrayListTest {

    private final List<String> _events = new ArrayList<String>();

    private <T> Signal.Handler<T> recorder(final String name) {
        return new Signal.Handler<T>() {
            @Override
            public void onDispatch(T arg) {
                _events.add(name + arg);
            }
        };
    }

    @Test
    public void listSignalsAddsRemovesAndSorts() {
        SignalingArrayList._signalFactory = new SignalFactory();
        SignalingArrayList<Integer> list = new SignalingArrayList<Integer>();
        list.getAddSignal().add(this.<List<Integer>>recorder("add"));
        list.getRemoveSignal().add(this.<List<Integer>>recorder("remove"));
        list.getReorderSignal().add(this.<List<Integer>>recorder("reorder"));

        list.add(3);
        list.addAll(Arrays.asList(1, 2, 4));
        list.remove(Integer.valueOf(4));
        // 9 is not in the list, so the expected entry is remove[2] alone.
        list.removeAll(Arrays.asList(2, 9));
        // After the removals the list is [3, 1], already in reverse order, yet the expected log
        // still has reorder[3, 1].
        Collections.sort(list, Collections.<Integer>reverseOrder());
        list.clear();

        assertEquals("[add[3], add[1, 2, 4], remove[4], remove[2], reorder[3, 1], remove[3, 1]]", _events.toString());
    }
}
