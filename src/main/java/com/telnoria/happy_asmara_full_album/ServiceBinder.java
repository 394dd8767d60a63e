/*
 * Binder that returns the object given at construction, so a client in the same process can call
 * it directly.
 */
package com.telnoria.happy_asmara_full_album;

import android.os.Binder;

/**
 * Hands a bound client the service itself (same process only).
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
