package com.obtano.jassbajwa;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients; reference gives them the service itself.
 */
public class ServiceBinder<T> extends Binder
{
    final WeakReference<T> reference;

    public ServiceBinder(final T service)
    {
        reference = new WeakReference<T>(service);
    }
}
