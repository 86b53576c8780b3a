package com.Renrivo.android.slitte.utils.callbacks;

/**
 * A callback that carries no value; IValueCallback carries one.
 */
public interface ICallback {
    void callback();
}
