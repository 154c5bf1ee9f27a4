/*
 * Lets a client bound in the same process get the service object directly.
 */
package com.mivorio.dev585695.app721998;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** A local binder that hands the bound service to its clients. */
public class ServiceBinder<T> extends Binder {
    /**
     * The reference is weak, so the binder does not keep the service alive; get() returns null
     * once the service has been collected.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
