package ch.lorleto.cr7_01.signal.collection;

import ch.lorleto.cr7_01.signal.Signal;

import java.util.List;

/**
 * A list that signals its changes: the added items, the removed items, and the whole list after
 * a reorder.
 */
public interface SignalingList<E> extends List<E> {

    Signal<List<E>> getAddSignal();

    Signal<List<E>> getRemoveSignal();

    Signal<List<E>> getReorderSignal();
}
