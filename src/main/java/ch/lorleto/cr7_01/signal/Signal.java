package ch.lorleto.cr7_01.signal;

/**
 * A typed event: handlers added here are called, on the dispatching thread, each time the owner
 * dispatches a value.
 */
public interface Signal<T> {

    interface Handler<T> {
        void onDispatch(T arg);
    }

    void add(Handler<T> handler);

    /**
     * The handler is removed before its first call, so it runs at most once.
     */
    void addOnce(Handler<T> handler);

    void remove(Handler<T> handler);

    void removeAll();
}
