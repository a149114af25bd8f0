/*
 * Bridges events from background work to a ServiceReceiver. The receiver's activity is held
 * weakly, and each event is posted to that activity's UI thread, so a closed screen is not kept
 * alive.
 */
package net.cytatra.service;

import android.app.Activity;
import android.util.Log;

import java.lang.ref.WeakReference;

public class ServiceListener implements OperationListener {

    private ServiceReceiver receiver;
    private WeakReference<Activity> mWeakActivity;

    /**
     * With this constructor, receiver stays null, so broadcastEvent always returns early.
     */
    public ServiceListener() {
        mWeakActivity = null;
    }
    
    public ServiceListener(ServiceReceiver receiver) {
        this.receiver = receiver;
        // The weak reference is taken once, here. A receiver that later changes its activity is
        // not followed.
        this.mWeakActivity = receiver.getWeakReference();
    }
    
    @Override
    public void broadcastEvent(final ServiceEvent event) {
        if(receiver == null){
            Log.d("ServiceListener", "receiver is null");
            return;
        }
        if(mWeakActivity == null){
            Log.d("ServiceListener", "mWeakActivity is null");
            return;
        }
        Activity activity = mWeakActivity.get();
        // If the activity has been collected, the event is dropped without a log entry.
        if(activity != null){
            // runOnUiThread runs the handler at once when already on the UI thread; otherwise it
            // queues the handler.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("ServiceListener", "run eventsHandlers");
                    receiver.eventsHandlers(event);
                }
            });
        }
    }

}
