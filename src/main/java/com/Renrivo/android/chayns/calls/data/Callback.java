package com.Renrivo.android.chayns.calls.data;

/** One-shot result callback of the calls library. */
public abstract class Callback<T> {
    /**
     * Subclasses supply the handling; this class holds no state.
     */
    public abstract void callback(T data);
}
