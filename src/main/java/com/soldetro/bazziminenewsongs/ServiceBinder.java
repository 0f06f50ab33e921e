/*
 * Gives LocalBinder a type parameter tying it to one service class; it stores nothing more.
 */
package com.soldetro.bazziminenewsongs;

import android.app.Service;

public class ServiceBinder<S extends Service> extends LocalBinder {
    public ServiceBinder(S service) {
        super(service);
    }
}
