/*
 * Carries a service to clients bound in the same process, which read it back through
 * serviceReference.
 */
package com.soldetro.bazziminenewsongs;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

// a binder within this process that hands a bound client the service itself
public class LocalBinder extends Binder {
    /**
     * A weak reference, so the binder does not keep the service alive; get() returns null once the
     * service has been collected.
     */
    public final WeakReference<Service> serviceReference;

    public LocalBinder(Service service) {
        serviceReference = new WeakReference<>(service);
    }
}
