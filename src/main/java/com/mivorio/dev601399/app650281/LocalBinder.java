/*
 * Binder carrying a weak reference to a service, so a bound client in the same process can reach
 * the service object through it.
 */
package com.mivorio.dev601399.app650281;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the in-process services. Clients take the service from serviceRef; the
 * reference is weak, so a binder kept by a client does not hold a destroyed service.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
