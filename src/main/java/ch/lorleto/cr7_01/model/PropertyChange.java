package ch.lorleto.cr7_01.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One changed property of a model object; the name is the property's column name.
 */
public class PropertyChange<T> {

    private final T _changedObject;
    private final String _propertyName;
    private final Object _newValue;

    public PropertyChange(T changedObject, String propertyName, Object oldValue, Object newValue) {
        _changedObject = changedObject;
        _propertyName = propertyName;
        _newValue = newValue;
    }

    /**
     * A one-element change list, for a signal of change lists.
     */
    public static <T> List<PropertyChange<T>> createList(T changedObject, String propertyName, Object oldValue, Object newValue) {
        List<PropertyChange<T>> list = new ArrayList<PropertyChange<T>>(1);
        list.add(new PropertyChange<T>(changedObject, propertyName, oldValue, newValue));
        return list;
    }

    public T getChangedObject() {
        return _changedObject;
    }

    public String getPropertyName() {
        return _propertyName;
    }

    public Object getNewValue() {
        return _newValue;
    }
}
