package com.miletia.mongoose.sounds;

import android.os.Binder;

/**
 * The Binder that a local service returns from onBind; a bound client gets the service from it.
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
