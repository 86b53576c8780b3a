package com.Renrivo.android.slitte.utils.callbacks;

/**
 * A callback that hands one value of type T to its receiver.
 */
public interface IValueCallback<T> {
    void callback(T value);
}
