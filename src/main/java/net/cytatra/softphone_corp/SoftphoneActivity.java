/*
 * Abstract base activity that starts and binds SoftphoneService, then relays its own lifecycle to
 * that service. onCreate builds the listener and binds. The inner connection stores the service
 * into the shared service field when the asynchronous bind completes. onResume and onPause forward
 * to the service only once that field is set, and onDestroy unbinds. Subclasses supply only the
 * log tag.
 */
package net.cytatra.softphone_corp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import net.cytatra.service.ServiceListener;
import net.cytatra.service.ServiceReceiver;
import net.cytatra.service.SoftphoneService;

public abstract class SoftphoneActivity  extends AppCompatActivity implements ServiceReceiver {


    /**
     * Set right after the bind request rather than on connection, so repeated bindService() calls
     * do not bind twice.
     */
    protected boolean isBound;
    protected LocalServiceConnection localServiceConnection;
    /**
     * Null until onServiceConnected runs; every forwarding method checks it first.
     */
    protected SoftphoneService service;
    protected ServiceListener listener;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(getTAG(), "--- onCreate ---");

        // Must exist before binding, because onServiceConnected hands this listener to the
        // service.
        listener = new ServiceListener(this);
        bindService();                          // privezanie k sluzbe SoftphoneService


    }



    @Override
    protected void onStart() {
        super.onStart();
        Log.d(getTAG(), "--- onStart ---");


    }



    /**
     * Each call starts the service again, but binds only while isBound is false.
     */
    public void bindService () {                // if (prvyKrat) bind k sluzbe - INTENT startSluzba

        Intent intent = new Intent(this, SoftphoneService.class);
        intent.putExtra("INIT_FROM_ACTIVITY", "INIT_FROM_ACTIVITY");
        // Starting as well as binding keeps the service running after this activity unbinds.
        startService(intent);

        if (!isBound) {
            Log.d(getTAG(), "try service connect");

            localServiceConnection = new LocalServiceConnection();
            // The bind reply arrives later through LocalServiceConnection, so service is still
            // null when this returns.
            bindService(intent,localServiceConnection, Context.BIND_AUTO_CREATE);

            isBound = true;
        }

    }



    @Override
    protected void onResume() {
        super.onResume();
        Log.d(getTAG(), "--- onResume ---");
        callActivityOnResume();
    }

    /**
     * Before the connection arrives, this call only writes the NULL log line.
     */
    public void callActivityOnResume () {
        if (service != null) {
            Log.d(getTAG(), "Service = OK callActivityOnResume");

            service.activityOnResume();
        }else {
            Log.d(getTAG(), "Service = NULL");
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(getTAG(), "--- onSaveInstanceState ---");
        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onPause() {
        super.onPause();
        Log.d(getTAG(), "--- onPause ---");
        callActivityOnPause();
    }

    public void callActivityOnPause () {
        if (service != null) {
            Log.d(getTAG(), "Service = OK callActivityOnPause");

            service.activityOnPause();
        }else {
            Log.d(getTAG(), "Service = NULL");
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(getTAG(), "--- onDestroy ---");
        // Because of the isBound guard, a second call does nothing; the service field keeps its
        // old reference.
        unBindService();
    }

    public void unBindService () {
        if (isBound) {
            unbindService(localServiceConnection);
            isBound = false;
            Log.d(getTAG(), "--- unBindService ---");
        }
    }








    /**
     * Used as the tag for every log line, including those from the inner connection.
     */
    public abstract String getTAG();






    /**
     * Inner non-static class, so it can assign the activity's service field and read listener.
     */
    public class LocalServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast only succeeds for the binder type SoftphoneService returns; any other
            // binder throws ClassCastException.
            SoftphoneService.MyServiceBinder serviceBinder = (SoftphoneService.MyServiceBinder) iBinder;
            service = serviceBinder.getService();

            Log.d(getTAG(), "=== onServiceConnected ===");


            service.addListener(listener);                          // SoftphoneService si zapise listener k aktivite
            Log.d(getTAG(), "=== set listener ===");


            service.newConnection();                                // toto musi byt po nastaveni listenera k sluzbe !!!


        }

        /**
         * Left empty, so service still points to the old instance after a disconnect.
         */
        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }

    }


}
