/*
 * ArrayList whose overridden mutators dispatch on one of three signals after the list has changed:
 * the added items, the removed items, or the list itself after a sort. The signals are created per
 * instance from a statically injected SignalFactory, so that injection must happen before the
 * first list is built. Handlers run synchronously on the mutating thread. ArrayList mutators not
 * overridden here, such as set or add at an index, send no signal.
 */
package ch.lorleto.cr7_01.signal.collection;

import ch.lorleto.cr7_01.signal.Signal;
import ch.lorleto.cr7_01.signal.SignalFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.inject.Inject;

/**
 * An ArrayList that signals its adds, removes and sorts once the change is made. Instances are
 * built with new, so the factory comes by static injection.
 */
public class SignalingArrayList<E> extends ArrayList<E> implements SignalingList<E> {

    @Inject
    static SignalFactory _signalFactory;

    /**
     * Field initializers read the static factory, so building a list while _signalFactory is null
     * throws NullPointerException.
     */
    private final SignalFactory.SignalImpl<List<E>> _addSignal = _signalFactory.createSignal();
    private final SignalFactory.SignalImpl<List<E>> _removeSignal = _signalFactory.createSignal();
    private final SignalFactory.SignalImpl<List<E>> _reorderSignal = _signalFactory.createSignal();

    @Override
    public Signal<List<E>> getAddSignal() {
        return _addSignal;
    }

    @Override
    public Signal<List<E>> getRemoveSignal() {
        return _removeSignal;
    }

    @Override
    public Signal<List<E>> getReorderSignal() {
        return _reorderSignal;
    }

    @Override
    public boolean add(E item) {
        super.add(item);
        // The payload is a one-element immutable list.
        _addSignal.dispatch(Collections.singletonList(item));
        return true;
    }

    @Override
    public boolean addAll(Collection<? extends E> items) {
        boolean changed = super.addAll(items);
        if (changed) {
            // A copy is dispatched, so handlers keep the added items even if the caller later
            // changes its collection.
            _addSignal.dispatch(new ArrayList<E>(items));
        }
        return changed;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean remove(Object item) {
        boolean changed = super.remove(item);
        if (changed) {
            _removeSignal.dispatch(Collections.singletonList((E) item));
        }
        return changed;
    }

    @Override
    public boolean removeAll(Collection<?> items) {
        // Collected before removal because super.removeAll only reports whether something changed;
        // for [a, b, a] and items {a} the signal carries [a, a].
        List<E> removed = new ArrayList<E>();
        for (E item : this) {
            if (items.contains(item)) {
                removed.add(item);
            }
        }
        super.removeAll(items);
        if (!removed.isEmpty()) {
            _removeSignal.dispatch(removed);
        }
        return !removed.isEmpty();
    }

    @Override
    public void clear() {
        // Copied first, because after super.clear nothing is left to report.
        List<E> removed = new ArrayList<E>(this);
        super.clear();
        if (!removed.isEmpty()) {
            _removeSignal.dispatch(removed);
        }
    }

    /**
     * Collections.sort lands here.
     */
    @Override
    public void sort(Comparator<? super E> comparator) {
        super.sort(comparator);
        // The list itself is the payload, not a copy, so handlers see any later changes to it.
        _reorderSignal.dispatch(this);
    }
}
