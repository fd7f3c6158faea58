package ch.lorleto.cr7_01.signal;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;

/**
 * Creates signals. The owner keeps the {@link SignalImpl} to dispatch and hands out the
 * {@link Signal} view.
 */
public class SignalFactory {

    @Inject
    public SignalFactory() {
    }

    public <T> SignalImpl<T> createSignal() {
        return new SignalImpl<T>();
    }

    public static class SignalImpl<T> implements Signal<T> {

        private static class Entry<T> {
            final Handler<T> handler;
            final boolean once;

            Entry(Handler<T> handler, boolean once) {
                this.handler = handler;
                this.once = once;
            }
        }

        // Copy-on-write: handlers may add or remove handlers (also themselves) while a dispatch
        // iterates, and other threads may do so at any time.
        private final List<Entry<T>> _entries = new CopyOnWriteArrayList<Entry<T>>();

        @Override
        public void add(Handler<T> handler) {
            _entries.add(new Entry<T>(handler, false));
        }

        @Override
        public void addOnce(Handler<T> handler) {
            _entries.add(new Entry<T>(handler, true));
        }

        @Override
        public void remove(Handler<T> handler) {
            for (Entry<T> entry : _entries) {
                if (entry.handler == handler) {
                    _entries.remove(entry);
                }
            }
        }

        @Override
        public void removeAll() {
            _entries.clear();
        }

        /**
         * Calls every handler synchronously. A handler removed during this dispatch, before its
         * turn, is not called; a one-time handler is called only by the dispatch that removes it.
         */
        public void dispatch(T arg) {
            for (Entry<T> entry : _entries) {
                if (entry.once ? _entries.remove(entry) : _entries.contains(entry)) {
                    entry.handler.onDispatch(arg);
                }
            }
        }
    }
}
