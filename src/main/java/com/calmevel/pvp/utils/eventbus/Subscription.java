package com.calmevel.pvp.utils.eventbus;

import java.lang.reflect.ParameterizedType;

/**
 * Receives, on the main thread, every posted event of type T.
 */
public abstract class Subscription<T> {
    public abstract void handleMessage(T event);

    Class<?> getEventType() {
        return (Class<?>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }
}
