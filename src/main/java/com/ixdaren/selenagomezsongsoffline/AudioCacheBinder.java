package com.ixdaren.selenagomezsongsoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder AudioService and AudioCacheService hand their clients: a weak reference to the
 * service itself, for in-process callers.
 */
public class AudioCacheBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public AudioCacheBinder(T service) {
        this.serviceRef = new WeakReference<T>(service);
    }
}
