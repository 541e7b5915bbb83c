package com.rentarix.axc;

import android.app.Service;

/**
 * The local binder that the app's audio services return from onBind.
 */
public class AudioServiceBinder<T extends Service> extends LocalBinder<T> {

    /**
     * Passes the service up; LocalBinder holds it only through a weak reference.
     */
    public AudioServiceBinder(T service) {
        super(service);
    }
}
