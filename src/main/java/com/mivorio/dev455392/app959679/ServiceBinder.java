package com.mivorio.dev455392.app959679;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a service returns to its bound clients; serviceRef.get() is the service while it lives. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
