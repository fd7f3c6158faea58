package ch.lorleto.cr7_01.utils;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Walks a list from a window outward: first the window [start, end] in order, then end+1,
 * start-1, end+2, start-2, ... With wrap-around, indexes are taken modulo the list size and the
 * walk never ends; the caller stops when an item comes again.
 */
public class DpsIterator<T> implements Iterator<T> {

    public enum TraversalType {
        /** On each step outward, the index above the window comes before the one below. */
        OUTWARD_HIGH_INDEX_FIRST
    }

    private final List<T> _list;
    private final int _windowStart;
    private final int _windowEnd;
    private final boolean _wrapAround;

    /** How many positions of the walk were consumed, in range or not. */
    private int _step = 0;
    private int _nextIndex;
    private int _nextDistance;

    public DpsIterator(List<T> list, int windowStart, int windowEnd, TraversalType traversalType) {
        this(list, windowStart, windowEnd, false);
    }

    public DpsIterator(List<T> list, int startIndex, TraversalType traversalType, boolean wrapAround) {
        this(list, startIndex, startIndex, wrapAround);
    }

    private DpsIterator(List<T> list, int windowStart, int windowEnd, boolean wrapAround) {
        _list = list;
        _windowStart = windowStart;
        _windowEnd = windowEnd;
        _wrapAround = wrapAround;
        findNext();
    }

    private void findNext() {
        int size = _list.size();
        int windowSize = _windowEnd - _windowStart + 1;
        _nextIndex = -1;
        while (_nextIndex < 0 && size > 0) {
            int step = _step++;
            int index;
            if (step < windowSize) {
                index = _windowStart + step;
                _nextDistance = 0;
            } else {
                _nextDistance = (step - windowSize) / 2 + 1;
                if (!_wrapAround && _windowEnd + _nextDistance >= size && _windowStart - _nextDistance < 0) {
                    return;
                }
                index = (step - windowSize) % 2 == 0 ? _windowEnd + _nextDistance : _windowStart - _nextDistance;
            }
            if (_wrapAround) {
                index = ((index % size) + size) % size;
            }
            if (index >= 0 && index < size) {
                _nextIndex = index;
            }
        }
    }

    @Override
    public boolean hasNext() {
        return _nextIndex >= 0;
    }

    /** The list index of the item next() returns. */
    public int getIndexOfNextItem() {
        return _nextIndex;
    }

    /** How many steps outside the window the item next() returns lies; 0 inside it. */
    public int getDistanceOfNextItem() {
        return _nextDistance;
    }

    @Override
    public T next() {
        if (_nextIndex < 0) {
            throw new NoSuchElementException();
        }
        T item = _list.get(_nextIndex);
        findNext();
        return item;
    }
}
