/*
 * Keeps a SIP caller registered in the background and relays its call events to one bound UI
 * listener. A start runs a five-second retry loop that reads the stored account and the device's
 * IPv4 address; for an autorun account it builds caller settings with a random even RTP port, runs
 * the Caller on its own thread, and starts a watcher that rebuilds the caller when the network
 * type or address changes. The Caller reports back through the CallListener callbacks, which
 * update the shared serviceCallSession state string. Those callbacks also drive ringing, tones,
 * audio mode, the proximity wake lock, the headset receiver and notifications, and write the
 * finished call to the system call log. Commands from the bound activity go the other way, as
 * events sent to the Caller or to the media manager. Several fields are read and written both by
 * these background threads and by callback and binder calls.
 */
package net.cytatra.service;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.format.Formatter;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Random;

import net.cytatra.sip.CallSession;
import net.cytatra.softphone_corp.CallDetail;
import net.cytatra.softphone_corp.CallMediaManager;
import net.cytatra.softphone_corp.E164Parse;
import net.cytatra.softphone_corp.MainActivity;
import net.cytatra.softphone_corp.NetworkSettings;
import net.cytatra.softphone_corp.R;
import net.cytatra.softphone_corp.SoftphoneAccount;
import net.cytatra.softphone_corp.SoftphoneAccountFactory;
import net.cytatra.voip.caller.CallEventAnswer;
import net.cytatra.voip.caller.CallEventHandUp;
import net.cytatra.voip.caller.CallEventInvite;
import net.cytatra.voip.caller.CallEventRegisterInSleep;
import net.cytatra.voip.caller.CallListener;
import net.cytatra.voip.caller.Caller;
import net.cytatra.voip.caller.CallerSettings;

/**
 * The Caller reports registration and call progress to this service as its CallListener, and the
 * activity sends dial, answer, hang-up and tone commands through SoftphoneServiceActions; only one
 * call session is held at a time.
 */
public class SoftphoneService extends Service implements CallListener, SoftphoneServiceActions {

    private static final String TAG = "SoftphoneService";
    /**
     * SIP signalling port given to CallerSettings in activeCaller.
     */
    public static final int SIP_PORT = 5060;

    private CallerSettings cs;
    private NetworkSettings ns;
    private SoftphoneAccount account;
    private Caller caller;
    /**
     * Set to true only by register(true), which ends the initConnection retry loop; disableCaller
     * sets it back to false and starts a new loop.
     */
    private boolean callerRun = false;
    private Thread callerThread;
    private OperationListener listener;
    private AudioManager audioManager;
    /**
     * True while the network watcher thread runs; stopService clears it so the loop exits on its
     * next pass, and activeCaller checks it so that only one watcher is started.
     */
    private boolean listenerNetwork;
    /**
     * Keeps repeated onStartCommand calls from starting a second registration loop; the loop
     * clears it when it gives up because there is no account.
     */
    private boolean isStart = false;
    /**
     * Inclusive bounds for the RTP port, giving 8192 candidate values before the even rounding in
     * getRTPPort.
     */
    private static final int PORT_RANGE_START = 24576;
    private static final int PORT_RANGE_END   = 32767;
    /**
     * Chosen again on every activeCaller; the same value goes into CallerSettings and, in
     * callStart, into CallMediaManager, so both use one port.
     */
    public int SIP_RTP_PORT;
    private Ringtone ringtone;
    private PowerManager powerManager;
    private HeadsetReceiver myHeadset;
    private Vibrator vibrator;
    private ToneGenerator tone;
    /**
     * Non-null exactly while the proximity lock is held; initPowerManager and endPowerManager test
     * it to keep acquire and release paired.
     */
    private PowerManager.WakeLock wakeLock;
    CallMediaManager cmedia;
    /**
     * Its state string ("NO_CALL", "CALLING", "CALL_INCOMING" or "RINGING") drives serviceState
     * and callStop; a new object replaces it for each call.
     */
    private ServiceCallSession serviceCallSession;
    private KeyguardManager keyguardManager;
    /**
     * Set once a start intent carries INIT_FROM_ACTIVITY and never cleared in this class;
     * launchActivity and the retry loop branch on it.
     */
    private boolean isActivityOpen;
    /**
     * Mirrors the activity lifecycle through activityOnResume and activityOnPause.
     */
    private boolean isActivityOnPause;
    /**
     * Updated by HeadsetReceiver; while true, initPowerManager takes no proximity lock.
     */
    private boolean plugHeadset;

    @Override
    public void onCreate() {

        Log.d(TAG,"=== onCreate SERVICE ===");
        // Created here, before any client binds, so newConnection and serviceState can read a
        // session before the first call.
        serviceCallSession = new ServiceCallSession();
        super.onCreate();
    }

    // wiring the component and the service so that they can interact (send events to each other
    // and manage the call)
    private MyServiceBinder binder = new MyServiceBinder();

    /**
     * Local binder: a client in the same process casts the IBinder it receives and calls
     * getService to reach this object directly, for example to call addListener.
     */
    public class MyServiceBinder extends Binder {
        public SoftphoneService getService() {
            return SoftphoneService.this;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG,"=== onBind ===");
        // Every client gets the same binder, so all of them reach this one service object.
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The intent is null when the system recreates a sticky service; isActivityOpen then keeps
        // its earlier value.
        if(intent != null) {
            String INIT_APP = intent.getStringExtra("INIT_FROM_ACTIVITY");
            // The extra counts only when its value equals its own key.
            if (INIT_APP != null && INIT_APP.equals("INIT_FROM_ACTIVITY")) {
                isActivityOpen = true;
            }
        }

        Log.d(TAG,"INIT_FROM_ACTIVITY = "+this.isActivityOpen );

        // Only the first start runs initConnection, so later starts neither reset the caller nor
        // add another loop.
        if (!isStart) {
            initConnection();
            isStart = true;
        }else{
            Log.d(TAG,"<<<<<<<<<<<<<<<<<<<<<onStartCommand is run>>>>>>>>>>>>>>>>>>>>>>>");
        }

        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // this method again.
        return START_STICKY;
    }

    /**
     * Runs on a new thread and retries every five seconds until register(true) sets callerRun.
     */
    private void initConnection(){

        new Thread(new Runnable() {
            @Override
            public void run() {

                // Starting a caller does not end this loop by itself: while registration is still
                // pending, the next pass calls activeCaller again, and that stops the previous
                // caller first.
                while(!callerRun) {
                    Log.d(TAG," TRY REGISTER ");

                    SoftphoneAccount ac = SoftphoneAccountFactory.getAccount(PreferenceManager.getDefaultSharedPreferences(getBaseContext()));
                    if (ac == null) {
                        Log.d(TAG," NOT DATA ACCOUNT ");
                        // With no account and no activity, the loop ends and clears isStart so a
                        // later start can retry; while an activity is open it keeps polling, so an
                        // account saved in the UI is picked up.
                        if(!isActivityOpen) {
                            isStart = false;
                            return;
                        }
                    } else if (ac.isAutorun()) {

                            // Stored in the shared field that the network watcher later compares
                            // against and replaces.
                            ns = getNewNetworkSettings();

                            if (ns != null) {
                                activeCaller(ac);

                            } else {
                                // Reached when neither a Wi-Fi address nor a non-loopback IPv4
                                // interface was found; the loop then tries again after its sleep.
                                String msgConnectionError = getResources().getString(R.string.msgConnectionError).toUpperCase();
                                showMessage(new SystemMessage(msgConnectionError, Color.WHITE, Color.RED));
                                if (listener != null) {
                                    listener.broadcastEvent(new ServiceEventOnRegister(ServiceEventOnRegister.REGISTER_STATE.FAILED, msgConnectionError));
                                }
                            }

                    }

                    // The pause also follows a successful activeCaller, which gives the caller
                    // time to report registration before the next pass.
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

    }

    /*
    * Activa el hilo Caller con los valores proporcionados por las Class CallerSettings y NetworkSettings
    */
    public void activeCaller(SoftphoneAccount account){

        // Kept for register, serviceState and the notification titles, which read the username and
        // active flag.
        this.account = account;
        try {

            // The previous Caller is told to stop before it is replaced, so the loop's repeated
            // attempts do not leave earlier callers running.
            if (caller != null) {
                caller.stopCaller();
            }

            // A new port for each activation, for example 27576; restartCaller does not call this
            // and keeps the port already in cs.
            SIP_RTP_PORT = getRTPPort();

            // The account's host setting (accountHost) takes the place of the carrier's gateway.
            String host = account.getHost() != null && !account.getHost().isEmpty() ? account.getHost() : "203.0.113.10";
            // cs is kept in a field because restartCaller rebuilds the Caller from these same
            // settings with a new ns.
            cs = new CallerSettings(
                    host,
                    "ims.exampletel.example", SIP_PORT, "", SIP_RTP_PORT,
                    account.getUsername(), account.getPassword());

            if (cs != null && ns != null) {

                System.out.println(" =========== INIT CALLER ============");
                System.out.println(cs);

                // The caller is given this service as its listener, so register, callStart,
                // callStop and the other callbacks arrive here.
                caller = new Caller(cs, ns, this);

                callerThread = new Thread(caller, "CallThread");
                callerThread.start();
                // One polling thread serves every caller that follows.
                if (!listenerNetwork) {
                    // The watcher is started only by the first successful activation; later
                    // activations and restarts reuse it.
                    runListenerNetwork();
                }

            }else{
                showMessage(new SystemMessage("NO REGISTRADO, REVISA TU USUARIO Y PASSWORD", Color.WHITE, Color.RED));

                if (listener != null) {
                    listener.broadcastEvent(new ServiceEventOnRegister(ServiceEventOnRegister.REGISTER_STATE.FAILED, "REVISA TU USUARIO Y PASSWORD"));
                }
            }

        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    /**
     * Polls the network every five seconds and restarts the caller when the interface type or the
     * local address changes.
     */
    public void runListenerNetwork(){
        listenerNetwork = true;
        new Thread(new Runnable() {
            @Override
            public void run() {

                while(listenerNetwork) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    NetworkSettings newNS = getNewNetworkSettings();
                    if (newNS != null && !newNS.getServiceType().equals(ns.getServiceType())) {
                        Log.d(TAG, " >>>>>>>>>>>>>>> NETWORK_SETTING CHANGE <<<<<<<<<<<<<<");
                        ns = newNS;
                        // The restart keeps cs, and with it the old RTP port, and only swaps in
                        // the new address.
                        restartCaller();
                    }else{
                        if(newNS != null && !newNS.getLocalIpAddress().getHostAddress().equals(ns.getLocalIpAddress().getHostAddress())) {

                            Log.d(TAG, " >>>>>>>>>>>>>>> NETWORK_SETTING CHANGE <<<<<<<<<<<<<<");
                            ns = newNS;
                            restartCaller();
                        }
                    }
                }

            }
        }).start();
    }

    /**
     * Picks a random even port in the RTP range; the generator is seeded with the current time on
     * each call.
     */
    public int getRTPPort() {
        Random random = new Random(System.currentTimeMillis());
        // nextInt(8192) returns 0 to 8191, so the sum lies between 24576 and 32767; a draw of 3001
        // gives 27577, which the rounding below lowers to 27576, and the top value 32767 becomes
        // 32766.
        int rtpPort = PORT_RANGE_START + random.nextInt(PORT_RANGE_END - PORT_RANGE_START + 1);
        // must be even
        rtpPort = rtpPort / 2 * 2;

        return rtpPort;
    }

    /**
     * Only one listener is held; a later call replaces the earlier one.
     */
    public void addListener(OperationListener listener) {
        this.listener = listener;
    }

    /**
     * Must follow addListener, because listener is used here without a check; it reacquires the
     * proximity lock if a call is in progress and then replays the current state to the new
     * client.
     */
    public void newConnection(){

        listener.broadcastEvent(new ServiceEvent(ServiceEvent.TYPE_EVENT.SERVICE_CONNECTED, "SERVICE CONECTION READY"));

        if(serviceCallSession.getState().equals("CALLING")){
            initPowerManager();
        }

        serviceState();
    }

    /**
     * Maps the state string to the matching event; a string outside the four known ones sends no
     * state event. It then sends a status line, where RINGING takes priority over the registered
     * status.
     */
    public void serviceState(){

        if(serviceCallSession.getState().equals("NO_CALL")) {
            listener.broadcastEvent(new ServiceEventState(serviceCallSession, ServiceEventState.SERVICE_STATE.NO_CALL));
        }else if(serviceCallSession.getState().equals("CALLING")){
            listener.broadcastEvent(new ServiceEventState(serviceCallSession, ServiceEventState.SERVICE_STATE.CALLING));
        }else if(serviceCallSession.getState().equals("CALL_INCOMING")){
            listener.broadcastEvent(new ServiceEventState(serviceCallSession, ServiceEventState.SERVICE_STATE.CALL_INCOMING));
        }else if(serviceCallSession.getState().equals("RINGING")){
            listener.broadcastEvent(new ServiceEventState(serviceCallSession, ServiceEventState.SERVICE_STATE.RINGING));
        }

        if(serviceCallSession.getState().equals("RINGING")){
            showMessage(new SystemMessage("LLAMANDO..", Color.BLACK, Color.TRANSPARENT));
        }else if(account != null && account.isActive()){
            showMessage(new SystemMessage("REGISTRADO", Color.BLACK, Color.TRANSPARENT));
        }


    }


    /**
     * Replays the state to the returning activity and takes the proximity lock again if a call is
     * in progress.
     */
    public void activityOnResume(){
        isActivityOnPause = false;
        Log.d(TAG,"activityOnResume isActivityOnPause = "+isActivityOnPause );
        serviceState();

        if(serviceCallSession.getState().equals("CALLING")){
            initPowerManager();
        }

    }

    /**
     * Releases the proximity lock whenever the activity is paused; activityOnResume takes it again
     * during a call.
     */
    public void activityOnPause(){
        isActivityOnPause = true;
        Log.d(TAG,"activityOnPause isActivityOnPause = "+isActivityOnPause );


        endPowerManager();

    }

    /**
     * Both showMessage overloads are silently dropped while no listener is set; this one carries
     * text and colours, the other an int code.
     */
    public void showMessage(SystemMessage message){
        if (listener != null) {
            listener.broadcastEvent(new ServiceEventMessage(message));
        }
    }

    public void showMessage(int message){
        if (listener != null) {
            listener.broadcastEvent(new ServiceEventMessage(message));
        }
    }


    /**
     * Returns the device's current address, wrapped with a type label that the network watcher
     * compares, or null when there is none.
     */
    public NetworkSettings getNewNetworkSettings(){

        try {

            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            // A connected Wi-Fi interface takes priority. getIpAddress returns the address as an
            // int, which formatIpAddress turns into dotted form; 0 while not connected.
            int wifiAddress = wifiManager.getConnectionInfo().getIpAddress();
            if(wifiManager.isWifiEnabled() && wifiAddress != 0) {
                String address = Formatter.formatIpAddress(wifiAddress);
                return  new NetworkSettings(InetAddress.getByName(address), "wifi");

            }

            // Fallback for when there is no Wi-Fi address: the first non-loopback IPv4 address in
            // interface enumeration order; IPv6 addresses are skipped.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return new NetworkSettings(inetAddress, "NETWORK_INTERFACE" );
                    }
                }
            }

        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (SocketException e) {
            e.printStackTrace();
        }

        // Also reached after a lookup exception, so callers cannot tell a failure from having no
        // network.
        return null;
    }

    /**
     * Needs cs from an earlier activeCaller, and it reuses that object, so the port and
     * credentials stay the same.
     */
    public void restartCaller(){
        if(caller!=null) {
            caller.stopCaller();
            Log.d(TAG,"STOP CALLER");

        }

        System.out.println(" ===========  RESTART CALLER ============");


        try {
            caller = new Caller(cs, ns, this);

            callerThread = new Thread(caller, "CallThread");
            callerThread.start();

        } catch (SocketException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    /*
    * Destruccion de hilo Caller; si estaba registrado, vuelve a intentar el registro cada 5 segundos.
    */
    public void disableCaller(){
        // The "NO REGISTRADO" message is shown only when a caller exists.
        if(caller!=null) {
            caller.stopCaller();
            Log.d(TAG, " --- REGISTER FALSE STOP CALLER---");
            showMessage(new SystemMessage(" NO REGISTRADO ", Color.WHITE, Color.RED));
        }
        // A new loop starts only if the account had been registered; on a failed first attempt
        // callerRun is still false and the running initConnection loop simply retries.
        if(callerRun){
            callerRun = false;
            initConnection();
        }
    }

    /*
    Activa el servicio en primer plano para seguir ejecutando el servicio en background
     */
    private void startInForeground(){
        // Uses notification id 1; callStop removes it with stopForeground(true) at the end of a
        // connected call. It needs account to be set, which activeCaller does.
        Intent myIntent = new Intent(this, MainActivity.class);

        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        startForeground(1, new Notification.Builder(this)
                .setContentTitle("Softphone Active "+ account.getUsername())
                .setContentInfo("Run Service Thread")
                .setSmallIcon(R.drawable.call)
                .setContentIntent(pendingIntent)
                .build());
    }
    /*
    * Inicia activity principal
     */
    private void launchActivity(){
        Log.d(TAG,"ACTIVITY IS ON_PAUSE "+isActivityOnPause);
        Log.d(TAG,"ACTIVITY IS OPEN "+isActivityOpen);

        Intent myIntent = new Intent(this, MainActivity.class);
        // NEW_TASK is needed because a Service, not an Activity, starts this activity.
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


        // When an activity is open it also gets a "TEST_OPEN" broadcast, flagged AUTO_PAUSE_CALL
        // if it is paused; otherwise the flag goes on the start intent, and only while not paused.
        // The activity is started in both cases.
        if(isActivityOpen) {
            Intent intent = new Intent("TEST_OPEN");
            if (isActivityOnPause) {
                intent.putExtra("AUTO_PAUSE_CALL", true);
            }
            sendBroadcast(intent);

        }else if(!isActivityOnPause){
            myIntent.putExtra("AUTO_PAUSE_CALL", true);
        }


        startActivity(myIntent);

    }
    /*
    * Se destruyen los hilos principales y se detiene el bucle principal del servicio
     */
    public void stopService(){

        // Lets the network watcher exit on its next pass; the caller is stopped next, then the
        // service itself.
        listenerNetwork = false;

        if(caller!=null) {
            caller.stopCaller();
            Log.d(TAG, " --- REGISTER FALSE STOP CALLER---");
            showMessage(new SystemMessage(" STOP SERVICE ", Color.WHITE, Color.RED));
        }

        this.stopSelf();
    }

    @Override
    public void register(boolean registered) {
            if (registered) {
                account.setActive(true);
                callerRun = true;
                Log.d(TAG, " --- REGISTER OK ---");
                showMessage(new SystemMessage("REGISTRADO", Color.BLACK, Color.TRANSPARENT));
                if (listener != null) {
                    listener.broadcastEvent(new ServiceEventOnRegister(ServiceEventOnRegister.REGISTER_STATE.OK, "REGISTER OK"));
                }
            }else{
                if (listener != null) {
                    listener.broadcastEvent(new ServiceEventOnRegister(ServiceEventOnRegister.REGISTER_STATE.FAILED, "REVISA TU USUARIO Y PASSWORD\n Y SI ESTAS REGISTRADO EN EXAMPLETEL"));
                }

                account.setActive(false);
                disableCaller();
            }

    }

    @Override
    public void callMessage(int cod) {
        if (listener != null) {
            listener.broadcastEvent(new ServiceEventMessage(cod));
        }
    }

    @Override
    public void callMessage(String msg) {
        if (listener != null) {
            listener.broadcastEvent(new ServiceEventMessage(new SystemMessage(msg, Color.BLACK, Color.TRANSPARENT)));
        }
    }

    @Override
    public void callStart(CallSession invite) {


        serviceCallSession = new ServiceCallSession(invite.getDtsNumber(), invite.getStartCall());
        switch(invite.getCallType()){

            case OUTGOING:  serviceCallSession.setType(CallDetail.CALL_TYPE.OUTGOING_TYPE);
                            break;

            case INCOMING:  serviceCallSession.setType(CallDetail.CALL_TYPE.INCOMING_TYPE);
                            break;
        }

        serviceCallSession.setState("CALLING");

        startInForeground();
        initAudioManager();
        initPowerManager();
        initHeadset();
        cmedia = new CallMediaManager(SIP_RTP_PORT, invite, getResources());
        cmedia.runCallSession();

        if (listener != null) {
            listener.broadcastEvent(new ServiceEventConversation(serviceCallSession));
        }

    }


    @Override
    public void callStop() {
        System.out.println("-----------------------"+serviceCallSession.getType());

        if(serviceCallSession.getState().equals("CALLING")) {
            serviceCallSession.setEndCall(System.currentTimeMillis());
            stopForeground(true);
        }else if(serviceCallSession.getType()== CallDetail.CALL_TYPE.OUTGOING_TYPE){
            serviceCallSession.setType(CallDetail.CALL_TYPE.REJECTED_TYPE);
        }else if(serviceCallSession.getType()== CallDetail.CALL_TYPE.INCOMING_TYPE){
            serviceCallSession.setType(CallDetail.CALL_TYPE.MISSED_TYPE);
            notificationCallMissing();
        }

        endAudioManager();
        endPowerManager();
        endHeadset();

        // The state is reset before the log entry is written, so a client that binds later sees
        // NO_CALL.
        serviceCallSession.setState("NO_CALL");
        insertPlaceholderCall(getContentResolver(), serviceCallSession);

        if(cmedia != null) {
            cmedia.stopCallSession();
        }


        if (listener != null) {
            listener.broadcastEvent(new ServiceEvent(ServiceEvent.TYPE_EVENT.CALL_END));
        }

        // Waits three seconds on a separate thread, so callStop returns at once, before sending
        // the caller a register-in-sleep event.
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (caller != null) {
                    caller.sendEvent(new CallEventRegisterInSleep());
                }
            }
        }).start();

    }

    @Override
    public void callIncoming(String callerNumber) {

        serviceCallSession = new ServiceCallSession(callerNumber, 0L);
        serviceCallSession.setState("CALL_INCOMING");
        serviceCallSession.setType(CallDetail.CALL_TYPE.INCOMING_TYPE);

        launchActivity();
    }

    @Override
    public void playAudio(Caller.CallAudioState state) {

        switch (state) {

            case START_RING:
                //ringtone
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                // Reads the chosen ringtone from the preference "accountRingtone" and falls back
                // to the system default ringtone URI.
                String ringtoneString = sharedPref.getString("accountRingtone", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
                Uri ringtoneURI = Uri.parse(ringtoneString);
                ringtone = RingtoneManager.getRingtone(getApplicationContext(), ringtoneURI);
                ringtone.play();

                //Vibrate
                vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                // No delay, 1000 ms of vibration, then a 500 ms pause; repeat index 0 loops the
                // whole pattern until STOP_RING cancels it.
                long[] pattern = {0, 1000, 500};
                boolean ringVibration = sharedPref.getBoolean("accountVibrate", true);
                if(vibrator.hasVibrator() && ringVibration){
                    vibrator.vibrate(pattern, 0);
                }

                break;

            case STOP_RING:

                if(ringtone != null) {
                    ringtone.stop();
                }
                if(vibrator != null) {
                    vibrator.cancel();
                }
                break;

            case START_RINGBACK_TONE:

                //Tono de salida
                if(tone != null) {
                    // The previous generator is released first, so only one ToneGenerator exists
                    // at a time.
                    tone.release();
                }
                tone = new ToneGenerator(AudioManager.STREAM_MUSIC,100);
                // The tone lasts at most 60000 ms unless STOP_TONE ends it sooner.
                tone.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK, 60000);

            break;

            case START_BUSY_TONE:

                if(tone != null) {
                    tone.release();
                }
                tone = new ToneGenerator(AudioManager.STREAM_MUSIC,100);
                tone.startTone(ToneGenerator.TONE_CDMA_NETWORK_BUSY,60000);

                break;

            case STOP_TONE:

                if(tone != null) {
                    // Stops the sound but keeps the generator; it is released when the next tone
                    // starts.
                    tone.stopTone();
                }

                break;

        }
    }

    @Override
    public void ringing() {
        serviceCallSession.setState("RINGING");
        if (listener != null) {
            listener.broadcastEvent(new ServiceEvent(ServiceEvent.TYPE_EVENT.CALL_RINGING));
        }
    }

    @Override
    public void call(String remoteAddress) {

        if(caller!=null) {
            caller.sendEvent(new CallEventInvite(remoteAddress, "", 3600));
            serviceCallSession = new ServiceCallSession(remoteAddress, 0L);
            serviceCallSession.setState("NO_CALL");
            serviceCallSession.setType(CallDetail.CALL_TYPE.OUTGOING_TYPE);
            System.out.println("-----------------------"+serviceCallSession.getType());
        }
    }

    @Override
    public void hangUp(){

        if(caller!=null) {
            // Both hangUp and answerCall only queue an event for the caller and do nothing while
            // no caller exists.
            caller.sendEvent(new CallEventHandUp());
        }
    }

    @Override
    public void answerCall(){
        if(caller!=null) {
            caller.sendEvent(new CallEventAnswer());
        }
    }

    @Override
    public void sendTone(String tone){

        Log.d(TAG," ENVIO EVENTO DE TONO  ");

        // Ignored while no media session exists, that is, before the first callStart.
        if(cmedia!=null) {
            cmedia.sendEvent(tone);
        }
    }

    public void initAudioManager(){

        Log.d(TAG," initAudioManager  ");
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // In-call mode with the speaker off sends audio to the earpiece; endAudioManager undoes
        // this.
        audioManager.setMode(AudioManager.MODE_IN_CALL);
        audioManager.setSpeakerphoneOn(false);

    }

    /**
     * Restores normal mode, the speaker and the microphone so the next call starts from defaults.
     */
    public void endAudioManager(){

        Log.d(TAG," endAudioManager  ");
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMicrophoneMute(false);

    }

    /**
     * The speaker releases the proximity lock and the earpiece takes it again; both branches do
     * nothing before initAudioManager has run, because audioManager is still null.
     */
    public void speakerActive(boolean active){

        Log.d(TAG," speakerActive  "+active);

        if(active){
            if(audioManager!=null && serviceCallSession != null) {
                audioManager.setSpeakerphoneOn(true);
                serviceCallSession.setSpeaker(true);
                endPowerManager();

            }

        }else{
            if(audioManager!=null  && serviceCallSession!=null) {
                audioManager.setSpeakerphoneOn(false);
                serviceCallSession.setSpeaker(false);
                initPowerManager();
            }

        }

    }

    /**
     * Needs initAudioManager to have run, because audioManager is used without a check.
     */
    public void microphoneMute(boolean mute){

        Log.d(TAG," microphoneMute  "+mute);

        if(mute){

            audioManager.setMicrophoneMute(true);
            serviceCallSession.setMute(true);

        }else{

            audioManager.setMicrophoneMute(false);
            serviceCallSession.setMute(false);

        }

    }

    public void initPowerManager(){

        // Example: with the speaker on or a headset plugged in, no lock is taken; an existing lock
        // is never acquired twice.
        if(wakeLock==null && !serviceCallSession.isSpeaker() &&!plugHeadset) {
            Log.d(TAG, " initPowerManager ");
            powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // The proximity lock turns the screen off while the sensor is covered;
            // ACQUIRE_CAUSES_WAKEUP also turns it on when the lock is taken.
            wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "tag");
            wakeLock.acquire();

        }
    }

    public void endPowerManager(){
        // The null check makes repeated calls harmless, for instance from activityOnPause and
        // callStop in a row.
        if(wakeLock != null){
            Log.d(TAG," endPowerManager ");
            wakeLock.release();
            wakeLock = null;
        }
    }

    //BroadcastReceiver for handling ACTION_HEADSET_PLUG intent
    private void initHeadset(){

        // A new receiver is registered for each call; endHeadset unregisters it at callStop.
        myHeadset = new HeadsetReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(myHeadset, filter);

    }

    private void endHeadset(){
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; it is swallowed here.
            unregisterReceiver(myHeadset);
        }catch(Exception e){

        }
    }

    private class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // The sticky extra is 0 for unplugged and 1 for plugged; -1 means it was absent.
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        Log.d(TAG, "Headset is unplugged");
                        listener.broadcastEvent(new ServiceEvent(ServiceEvent.TYPE_EVENT.HEADSET_UNPLUGGED));
                        plugHeadset = false;
                        // The lock is taken again only while the activity is in the foreground.
                        if(!isActivityOnPause) {
                            initPowerManager();
                        }
                        break;
                    case 1:
                        Log.d(TAG, "Headset is plugged");
                        listener.broadcastEvent(new ServiceEvent(ServiceEvent.TYPE_EVENT.HEADSET_PLUGGED));
                        plugHeadset = true;
                        // Example: plugging in with the speaker on calls speakerActive(false),
                        // whose initPowerManager takes no lock because plugHeadset is already
                        // true; endPowerManager then releases any lock still held.
                        if(serviceCallSession.isSpeaker()){
                            speakerActive(false);
                        }
                        endPowerManager();
                        break;
                    default:
                        Log.d(TAG, "I have no idea what the headset state is");
                }
            }
        }
    }


    /**
     * Looks up a contact name for the number, then writes one call-log row with its type, duration
     * and cached name.
     */
    public void insertPlaceholderCall(ContentResolver contentResolver, ServiceCallSession call) {
        String dtsNumber;
        // drop the "03" prefix of 12-digit numbers before looking up the contact
        if(call.getDtsNumber().length()==12 && call.getDtsNumber().startsWith(E164Parse.CO_MOVIL_PREFIX))
            dtsNumber = call.getDtsNumber().substring(2);
        else
            dtsNumber = call.getDtsNumber();

            // Phone.NORMALIZED_NUMBER is column data4, so this is a suffix match: "%5550001234"
            // matches a stored +15550001234.
            Cursor contactCursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    "data4"+" like ? ", new String[]{"%"+dtsNumber}, null);

            System.out.println("INSERT CALL REGISTER");
            String contactName=null;
            String phoneNumber = null;

            // When several rows match, the last one's name and number are kept.
            while (contactCursor.moveToNext()) {
                    contactName = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                    phoneNumber = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
                System.out.println(">>>>>>>>>>> "+contactName+" "+phoneNumber);
            }
            contactCursor.close();

        ContentValues values = new ContentValues();

        // A matched contact's normalized number is preferred over the raw number from the session.
        if(phoneNumber!=null) {
            values.put(CallLog.Calls.NUMBER, phoneNumber);
        }else{
            values.put(CallLog.Calls.NUMBER, call.getDtsNumber());
        }
        // DATE is the time the row is written, not the time the call started.
        values.put(CallLog.Calls.DATE, System.currentTimeMillis());
        values.put(CallLog.Calls.DURATION, call.getDurationCall());

        switch(call.getType()){

            case OUTGOING_TYPE: values.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
                break;
            case INCOMING_TYPE: values.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
                break;
            case MISSED_TYPE: values.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
                break;
            case REJECTED_TYPE: values.put(CallLog.Calls.TYPE, CallLog.Calls.REJECTED_TYPE);
                break;
        }

        // NEW = 1 marks the entry as not yet seen in the call log.
        values.put(CallLog.Calls.NEW, 1);
        values.put(CallLog.Calls.CACHED_NAME, contactName==null?"":contactName);
        values.put(CallLog.Calls.CACHED_NUMBER_TYPE, 0);
        values.put(CallLog.Calls.CACHED_NUMBER_LABEL, "");
        // Without WRITE_CALL_LOG permission no row is written, though the contact query above has
        // already run.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        System.out.println("INSERT CALL REGISTER 2");
        contentResolver.insert(CallLog.Calls.CONTENT_URI, values);
    }

    /**
     * Posts an auto-cancelling missed-call notification whose tap opens MainActivity with
     * CALL_MISSING set.
     */
    public void notificationCallMissing(){

        Intent myIntent = new Intent(this, MainActivity.class);

        myIntent.putExtra("CALL_MISSING", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

       Notification notification = new Notification.Builder(this)
                .setContentTitle("Llamada Perdida "+ account.getUsername())
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.call)
                .setContentIntent(pendingIntent)
                .build();

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Id 123 keeps it apart from the foreground notification id 1, so stopForeground does not
        // remove it.
        notificationManager.notify(123, notification ) ;

    }

}
