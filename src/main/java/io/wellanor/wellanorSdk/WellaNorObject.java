package io.wellanor.wellanorSdk;

import android.os.Parcelable;

import io.wellanor.wellanorSdk.exceptions.WellaNorException;
import io.wellanor.wellanorSdk.interfaces.WellaNorRemoveCallback;
import io.wellanor.wellanorSdk.interfaces.WellaNorUpdateCallback;

import java.util.List;
import java.util.Map;

/**
 * An abstract class representing a WellaNor API entity such as a message or a channel, which
 * can be removed and whose meta data can be updated or removed.
 */
public abstract class WellaNorObject<T extends WellaNorObject> implements Parcelable {
    // Entity update methods
    
    /**
     * Removes this entity.
     */
    abstract public void remove() throws WellaNorException;
    
    /** @see WellaNorObject#remove */
    abstract public void remove(WellaNorRemoveCallback<T> callback);
    
    /** Removes the specified meta data key from this entity. */
    abstract public T removeMeta(String key) throws WellaNorException;
    
    /** Removes the specified meta data keys from this entity. */
    abstract public T removeMeta(List<String> keys) throws WellaNorException;
    
    /** @see WellaNorObject#removeMeta(String) */
    abstract public void removeMeta(String key, WellaNorUpdateCallback<T> callback);
    
    /** @see WellaNorObject#removeMeta(List) */
    abstract public void removeMeta(List<String> keys, WellaNorUpdateCallback<T> callback);
    
    /** Updates the specified key of this entity with the specified value. */
    abstract public T update(String key, Object value) throws WellaNorException;
    
    /** Updates this entity with the specified data. */
    abstract public T update(Map<String, Object> data) throws WellaNorException;
    
    /** @see WellaNorObject#update(String, Object) */
    abstract public void update(String key, Object value, WellaNorUpdateCallback<T> callback);
    
    /** @see WellaNorObject#update(Map) */
    abstract public void update(Map<String, Object> data, WellaNorUpdateCallback<T> callback);
}
