package com.calmevel.pvp.network.koalahttp;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Receives a request's response, of the type given as T, on the main thread. A BACKGROUND task is
 * one the caller lets finish after its screen has gone; a FOREGROUND one is the default.
 */
public abstract class KoalaTaskListener<T> {
    public enum MODE {FOREGROUND, BACKGROUND}

    public final MODE mode;

    public KoalaTaskListener() {
        this(MODE.FOREGROUND);
    }

    public KoalaTaskListener(MODE mode) {
        this.mode = mode;
    }

    public Type getResponseType() {
        return ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    protected abstract void onResponse(T result);

    public void deliver(Object result) {
        onResponse((T) result);
    }
}
