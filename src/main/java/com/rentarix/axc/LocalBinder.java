package com.rentarix.axc;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder of a service that runs in the app's own process: it hands the service itself to
 * the client.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        // Held weakly, so the binder does not keep the service alive; get() can return null.
        serviceReference = new WeakReference<>(service);
    }
}
