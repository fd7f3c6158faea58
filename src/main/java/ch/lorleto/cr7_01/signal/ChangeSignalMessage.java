package ch.lorleto.cr7_01.signal;

/**
 * The payload of a value change: old and new value, and who made the change.
 */
public class ChangeSignalMessage<T> {

    private final T _oldValue;
    private final T _newValue;
    private final Object _sender;

    public ChangeSignalMessage(T oldValue, T newValue, Object sender) {
        _oldValue = oldValue;
        _newValue = newValue;
        _sender = sender;
    }

    public T getOldValue() {
        return _oldValue;
    }

    public T getNewValue() {
        return _newValue;
    }

    public Object getSender() {
        return _sender;
    }
}
