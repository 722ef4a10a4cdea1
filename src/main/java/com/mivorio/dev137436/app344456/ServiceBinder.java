/*
 * Gives bound clients a Binder that holds the service only through a WeakReference, whose get()
 * returns null once the service is collected.
 */
package com.mivorio.dev137436.app344456;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by onBind; clients reach the service through serviceReference.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
