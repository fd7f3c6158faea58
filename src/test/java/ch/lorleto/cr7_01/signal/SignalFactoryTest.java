/*
 * Checks the dispatch rules of SignalImpl. Handlers run in the order they were added, an addOnce
 * handler runs on the first dispatch only, and a removed handler never runs. A handler may also
 * remove itself and a later handler during dispatch, and the removed one is then skipped in that
 * same dispatch. Each recorder appends its name plus the argument to _calls, so the list's string
 * shows the order of calls.
 */
package ch.lorleto.cr7_01.signal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class SignalFactoryTest {

    private final List<String> _calls = new ArrayList<String>();

    private Signal.Handler<Integer> recorder(final String name) {
        return new Signal.Handler<Integer>() {
            @Override
            public void onDispatch(Integer arg) {
                // For example, "a" dispatched with 1 records "a1".
                _calls.add(name + arg);
            }
        };
    }

    @Test
    public void dispatchCallsHandlersAddOnceRunsOnceRemovedOnesNotAtAll() {
        SignalFactory.SignalImpl<Integer> signal = new SignalFactory().createSignal();
        Signal.Handler<Integer> removed = recorder("r");
        signal.add(recorder("a"));
        signal.addOnce(recorder("o"));
        signal.add(removed);
        signal.remove(removed);

        signal.dispatch(1);
        signal.dispatch(2);

        // "o" runs on dispatch 1 only, and "r" was removed before any dispatch, so it never
        // appears.
        assertEquals("[a1, o1, a2]", _calls.toString());
    }

    @Test
    public void handlerMayRemoveItselfAndOthersDuringDispatch() {
        final SignalFactory.SignalImpl<Integer> signal = new SignalFactory().createSignal();
        final Signal.Handler<Integer> later = recorder("later");
        signal.add(new Signal.Handler<Integer>() {
            @Override
            public void onDispatch(Integer arg) {
                _calls.add("self" + arg);
                signal.remove(this);
                // "later" is removed before dispatch 1 reaches it, so it never runs. The handler
                // also removes itself, so dispatch 2 calls nothing.
                signal.remove(later);
            }
        });
        signal.add(later);

        signal.dispatch(1);
        signal.dispatch(2);

        assertEquals("[self1]", _calls.toString());
    }
}
