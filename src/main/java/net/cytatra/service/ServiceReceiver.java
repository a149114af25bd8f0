/*
 * Implemented by a screen that handles service events and exposes its activity weakly to
 * ServiceListener.
 */
package net.cytatra.service;

import android.app.Activity;

import java.lang.ref.WeakReference;

public interface ServiceReceiver {
    void eventsHandlers(ServiceEvent eventToLaunch);
    WeakReference<Activity> getWeakReference();
}
