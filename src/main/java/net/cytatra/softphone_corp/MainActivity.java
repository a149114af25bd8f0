/*
 * Runs the softphone's main screen: a login form and a three-tab dialer (call, contacts, call log)
 * whose visibility flips in onStart on the IS_LOGIN flag in the default preferences. Digit taps
 * build the shared dtsNumber string, play a DTMF tone, forward the tone to the inherited service,
 * and look the number up in the device contacts. Call progress arrives through eventsHandlers,
 * which switches the views between the idle, ringing, incoming and conversation layouts and starts
 * or stops a background thread that counts call duration. dtsNumber, isSpeaker, isMute and the
 * conversation and callDuration pair are read and written from the click listeners, the event
 * handler and that thread. The views must be looked up before setButtonsAction, and
 * setButtonsAction must run before initButtonsVisibility.
 */
package net.cytatra.softphone_corp;

import android.Manifest.permission;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import app.global.ConnectionType;
import app.global.GlobalApp;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import net.cytatra.gui.view.AboutDialogView;
import net.cytatra.service.ServiceCallSession;
import net.cytatra.service.ServiceEvent;
import net.cytatra.service.ServiceEventConversation;
import net.cytatra.service.ServiceEventMessage;
import net.cytatra.service.ServiceEventOnRegister;
import net.cytatra.service.ServiceEventState;

/**
 * `service`, used throughout to call, hang up and send tones, is not declared here and comes from
 * SoftphoneActivity. Each use checks it for null, so with no service attached every button only
 * changes the local UI.
 */
public class MainActivity extends SoftphoneActivity {

    /**
     * These tab tags are matched by string in the tab change listener. Each must stay equal to the
     * tag given to its TabSpec.
     */
    private static final String TAB_CALL = "TAB_CALL";
    private static final String TAB_CONTACT = "TAB_CONTACT";
    private static final String TAB_REGISTER = "TAB_REGISTER";
    /**
     * The request code passed with the permission request. onRequestPermissionsResult ignores
     * results that carry any other code.
     */
    private static final int PERMISSION_CODE = 5436;
    
    private TabHost tabs;
    private ToneGenerator tone;
    private TextView messageTextView;


    private ListView lv;
    private ContactListView contactListView;
    private CallDetailsListView callDetListView;

    // dial
    private TextView textViewNumber;
    private Button buttonAst;
    private Button buttonNum;
    private ImageButton buttonDel;
    private ImageButton buttonCall;
    private ImageButton buttonAnswerHandUp;
    private ImageButton buttonAnswerCall;
    private ImageButton buttonHangUp;
    private ImageButton buttonSpeaker;
    private ImageButton buttonMicrophone;
    private View answerCallView;
    private View tlDialPad;
    private View lyDialContact;

    private View lyCallingContactInfo;
    private TextView tvCallingName;
    private ImageView ivCallingImg;
    private TextView tvCallingImgText;


    /**
     * These two are volatile because the cron thread reads and writes them while the UI thread
     * sets and clears them.
     */
    private volatile boolean conversation;
    private volatile long callDuration;
    private TextView tvCallingCron;

    private TextView tvAnswerDstNumber;
    private Toolbar toolbar;
    private FloatingActionButton fab;

    /**
     * The number being dialled or the number of the current call. It starts as "" so that the
     * digit listeners can append with += without a null check.
     */
    private String dtsNumber;
    /**
     * When true, the task is sent to the back after a call ends. It is set from the launching
     * intent and can later be changed by the TEST_OPEN broadcast.
     */
    private boolean isAutoPause;
    private boolean isMute;
    private boolean isSpeaker;
    private View mainLayout;

    private View loginView;
    private TextView textViewVersion;
    private EditText editTextUsername;
    private EditText editTextPassword;
    TextView textViewLoginMessage;
    private Button buttonSignin;
    private Button buttonCallUs;
    private ProgressBar progressBarLogin;
    private CheckBox checkBoxRemember;
    private SharedPreferences loginPreferences;
    private SharedPreferences.Editor loginPrefsEditor;
    /**
     * This is a boxed Boolean that the ON_REGISTER and CALL_END handlers unbox. onCreateElements
     * sets it to false before any of those handlers run.
     */
    private Boolean isCallUs;

    /**
     * Index i holds the view id of digit button i. setButtonsAction uses the same i to pick the
     * tone in arrayTones and to append the digit, so both arrays must stay length 10 and in the
     * same order.
     */
    private int[] arrayButtons = {
            R.id.b0,
            R.id.b1,
            R.id.b2,
            R.id.b3,
            R.id.b4,
            R.id.b5,
            R.id.b6,
            R.id.b7,
            R.id.b8,
            R.id.b9
    };

    /**
     * Index i holds the DTMF tone for digit i, kept parallel to arrayButtons.
     */
    private int[] arrayTones = {
            ToneGenerator.TONE_DTMF_0,
            ToneGenerator.TONE_DTMF_1,
            ToneGenerator.TONE_DTMF_2,
            ToneGenerator.TONE_DTMF_3,
            ToneGenerator.TONE_DTMF_4,
            ToneGenerator.TONE_DTMF_5,
            ToneGenerator.TONE_DTMF_6,
            ToneGenerator.TONE_DTMF_7,
            ToneGenerator.TONE_DTMF_8,
            ToneGenerator.TONE_DTMF_9
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dial);

        // Listens for the TEST_OPEN action to update isAutoPause. The receiver is unregistered in
        // onDestroy.
        registerReceiver(mMessageReceiver, new IntentFilter("TEST_OPEN"));

        isAutoPause = getIntent().getBooleanExtra("AUTO_PAUSE_CALL", false);

        Log.d(getTAG(),"isAutoPause " + isAutoPause);

        // The login preferences must be opened before onCreateElements, because that method reads
        // the remember-me values from them.
        loginPreferences = getSharedPreferences(GlobalApp.LOGIN_PREF, Context.MODE_PRIVATE);
        loginPrefsEditor = loginPreferences.edit();

        onCreateElements();
        getPermissions();
    }

    /**
     * Requests all four permissions in one dialog every time the activity is created. The answers
     * arrive in onRequestPermissionsResult under PERMISSION_CODE.
     */
    private void getPermissions() {
        String[] permissions = {permission.READ_CONTACTS, permission.READ_CALL_LOG,
                permission.WRITE_CALL_LOG, permission.RECORD_AUDIO};
        ActivityCompat.requestPermissions(this, permissions, PERMISSION_CODE);
    }

    /**
     * Finds the views, restores the login fields, builds the tabs and wires the listeners.
     * setButtonsAction assigns the dial buttons and answerCallView, and initButtonsVisibility uses
     * them, so those two calls must stay last and in this order.
     */
    private void onCreateElements() {
        loginView = findViewById(R.id.login_view);

        tlDialPad = findViewById(R.id.tlDialpad);

        lyDialContact = findViewById(R.id.lyDialContact);

        lyCallingContactInfo = findViewById(R.id.lyCallingContactInfo);
        tvCallingName  = findViewById(R.id.tvDialCallingName);
        tvCallingCron  = findViewById(R.id.tvDialCallingCron);
        ivCallingImg = findViewById(R.id.ivCallingContactImg);
        tvCallingImgText = findViewById(R.id.tvCallingContactImgText);



        editTextUsername = findViewById(R.id.editTextUsername);
        editTextPassword = findViewById(R.id.editTextPassword);
        checkBoxRemember = findViewById(R.id.checkBoxRemember);

        // Remembered credentials are restored only when the remember flag was saved as true.
        // Missing strings come back as "".
        if (loginPreferences.getBoolean(GlobalApp.LOGIN_PREF_REMEMBER, false)) {
            editTextUsername.setText(loginPreferences.getString(GlobalApp.LOGIN_PREF_USERNAME, ""));
            editTextPassword.setText(loginPreferences.getString(GlobalApp.LOGIN_PREF_PASSWORD, ""));
            checkBoxRemember.setChecked(true);
        }

        // In development builds the fixed call-us credentials replace whatever was restored above.
        if (GlobalApp.CONNECTION_TYPE.equals(ConnectionType.DEVELOPMENT)) {
            editTextUsername.setText("+5700000000");
            editTextPassword.setText(GlobalApp.PASSWORD_CALL_US);
        }

        textViewLoginMessage = findViewById(R.id.textViewLoginMessage);
        textViewLoginMessage.setVisibility(View.GONE);

        // The footer_text resource must be a format string with two placeholders: the year first
        // and the version second.
        String footerText = String.format(getResources().getString(
                R.string.footer_text), GlobalApp.CURRENT_YEAR, GlobalApp.VERSION);

        textViewVersion = findViewById(R.id.tvVersion);
        textViewVersion.setText(footerText);

        tvAnswerDstNumber = findViewById(R.id.tvIncomingDtsNumber);
        progressBarLogin = findViewById(R.id.progressBarLogin);
        buttonSignin = findViewById(R.id.buttonSignin);
        buttonCallUs = findViewById(R.id.buttonCallUs);
        isCallUs = false;

        tabs = findViewById(R.id.tabhost);
        messageTextView = findViewById(R.id.textViewLog);

        textViewNumber = findViewById(R.id.tvDialDtsNumber);
        textViewNumber.setSelected(true);
        textViewNumber.setText("");

        // Layout root para mostrar la barra de solicitar permisos
        mainLayout = findViewById(R.id.linearLayoutMain);

        dtsNumber = "";
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);



        fab = findViewById(R.id.fab);
        // The floating button opens the system screen for inserting a new contact. It is shown
        // only while the contacts tab is selected.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mContactIntent = new Intent(ContactsContract.Intents.Insert.ACTION);
                mContactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                startActivity(mContactIntent);
            }
        });
        fab.setVisibility(View.INVISIBLE);


        // setup() must run before addTab on a TabHost obtained with findViewById.
        tabs.setup();

        TabHost.TabSpec specCall = tabs.newTabSpec(TAB_CALL);
        specCall.setIndicator(getResources().getText(R.string.tabCall));
        specCall.setContent(R.id.tab1);
        tabs.addTab(specCall);

        TabHost.TabSpec specContact = tabs.newTabSpec(TAB_CONTACT);
        specContact.setIndicator(getResources().getText(R.string.tabContacts));
        specContact.setContent(R.id.tab2);
        tabs.addTab(specContact);

        TabHost.TabSpec specRegister = tabs.newTabSpec(TAB_REGISTER);
        specRegister.setIndicator(getResources().getText(R.string.tabRegisters));
        specRegister.setContent(R.id.tab3);
        tabs.addTab(specRegister);

        tabs.setCurrentTab(0);

        // Fires only when the tab actually changes, so the Call tab selected at startup loads
        // nothing. Each visit to the contacts or log tab builds a new list object and refills it
        // from scratch.
        tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String s) {
                if( s.equals(TAB_CONTACT)) {
                    // Mostrar todos los contactos del dispositivo
                    fab.setVisibility(View.VISIBLE);
                    lv = findViewById(R.id.listView);
                    contactListView = new ContactListView(MainActivity.this, lv);
                    contactListView.fillListView();
                } else {
                    fab.setVisibility(View.INVISIBLE);
                    if (s.equals(TAB_REGISTER)) {
                        lv = findViewById(R.id.listView2);
                        callDetListView = new CallDetailsListView(MainActivity.this, lv);
                        callDetListView.fillListView();
                    }
                }
            }
        });

        // Activar tonos del dial
        tone = new ToneGenerator(AudioManager.STREAM_DTMF, 50);
        setButtonsAction();
        initButtonsVisibility();
    }

    /**
     * Chooses between the login view and the toolbar with tabs. The choice uses the IS_LOGIN flag
     * that registerOK and logout write, and both of them call this method directly to redraw.
     */
    @Override
    protected void onStart() {
        super.onStart();
        boolean isLogin = PreferenceManager.getDefaultSharedPreferences(
                getBaseContext()).getBoolean("IS_LOGIN", false);
        if (isLogin == false) {
            toolbar.setVisibility(View.GONE);
            tabs.setVisibility(View.GONE);
            loginView.setVisibility(View.VISIBLE);
            if (fab != null)
                fab.setVisibility(View.INVISIBLE);
        } else {
            toolbar.setVisibility(View.VISIBLE);
            tabs.setVisibility(View.VISIBLE);
            loginView.setVisibility(View.GONE);

            // Tab index 1 is the contacts tab because it was added second. The floating button is
            // restored only there.
            if (tabs.getCurrentTab() == 1) {
                fab.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Settings and About return true at once. Logout runs and then still falls through to the
     * superclass, like any unknown item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        String title = "";
        switch (id) {
            case R.id.action_settings:
                startActivity(new Intent(this, SettingActivity.class));
                return true;
            case R.id.menu_about:
                title = getResources().getString(R.string.about_title);
                new AlertDialog.Builder(this)
                        .setTitle(title)
                        .setView(new AboutDialogView(getApplicationContext(),
                                R.drawable.claro_logo_login, GlobalApp.PROJECT_NAME, GlobalApp.VERSION))
                        .setPositiveButton(R.string.button_accept, null)
                        .show();
                return true;
            case R.id.action_logout:
                logout();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Walks the permissions and results arrays in parallel. The snackbar is shown once for every
     * permission that was denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_CODE:
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Log.d(getTAG(), "PERMISSION_GRANTED > " + permissions[i]);
                    } else {
                        showSnackBar();
                    }
                }
                break;
        }
    }

    /**
     * The snackbar action opens this app's system details page, built from a package: URI, where
     * the user can grant the permissions.
     */
    private void showSnackBar() {
        Snackbar.make(mainLayout, "Permiso necesario", Snackbar.LENGTH_LONG)
                .setAction("Settings", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                        Log.d("MainActivityTemp", "Open settings");
                    }
                }).show();
    }

    /**
     * Handles events from the service. Each typed payload is checked with instanceof before the
     * cast, so an event whose object does not match its type is ignored silently.
     */
    @Override
    public void eventsHandlers(ServiceEvent event) {
        switch (event.getType()) {

            case ON_REGISTER:
                if (event instanceof ServiceEventOnRegister) {
                    ServiceEventOnRegister serviceEventOnRegister = (ServiceEventOnRegister) event;
                    Log.d(getTAG(), "SERVICE ON_REGISTER " + serviceEventOnRegister.getState());
                    switch (serviceEventOnRegister.getState()) {
                        case OK:
                            registerOK(serviceEventOnRegister.getMessage());
                            // In the call-us flow a successful registration places the support
                            // call at once. The CALL_END branch then logs out again.
                            if (isCallUs) {
                                callUsTest();
                            }
                            break;
                        case FAILED:
                            registerFailed(serviceEventOnRegister.getMessage());
                            break;
                    }
                }
                break;
            case MESSAGE:
                Log.d(getTAG(), "SERVICE MESSAGE ");
                if (event instanceof ServiceEventMessage) {
                    ServiceEventMessage serviceEventMessage = (ServiceEventMessage) event;
                    messageTextView.setText(serviceEventMessage.getMessage().getText());
                    messageTextView.setTextColor(serviceEventMessage.getMessage().getTextColor());
                    messageTextView.setBackgroundColor(serviceEventMessage.getMessage().getBackgroundColor());
                }
                break;
            // Ending a call resets the buttons, stops the counter and clears the number before
            // releasing keep-screen-on and the lock-screen flags. onScreenUnlockCallEnd may
            // already move the task back, and isAutoPause can do it as well.
            case CALL_END:
                Log.d(getTAG(), "CALL_END");
                initButtonsVisibility();
                clearCallParameters();
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                onScreenUnlockCallEnd();

                if (isAutoPause)
                    moveTaskToBack(true);

                if (isCallUs) {
                    isCallUs = false;
                    logout();
                }

                break;
            case CALL_RINGING:
                Log.d(getTAG(), "CALL_RINGING");
                tvCallingCron.setText("LLAMANDO...");
                buttonsVisibilityRinging();
                break;
            case CALL_CONVERSATION:
                Log.d(getTAG(), "CALL_CONVERSATION");
                if (event instanceof ServiceEventConversation) {
                    ServiceEventConversation serviceEventConversation = (ServiceEventConversation) event;
                    refreshCallParameters(serviceEventConversation.getSession());
                    buttonsVisibilityConversation();
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                break;
            case SERVICE_CONNECTED:
                Log.d(getTAG(), "SERVICE CONNECTED");
                break;


            // Plugging in a headset only resets the local speaker flag and icon. The service is
            // not told to change the speaker.
            case HEADSET_PLUGGED:
                if (isSpeaker) {
                    isSpeaker = false;
                    buttonSpeaker.setImageResource(R.drawable.speaker2_off);
                }
                break;
            case SERVICE_STATE:
                Log.d(getTAG(), "SERVICE STATE");
                if (event instanceof ServiceEventState) {
                    ServiceEventState serviceEventState = (ServiceEventState) event;
                    switch (serviceEventState.getState()) {
                        // An incoming call forces the screen to stay on, and on a locked device it
                        // wakes the screen and shows the activity over the keyguard.
                        case CALL_INCOMING:
                            Log.d(getTAG(), " > CALL_INCOMING");
                            findContactIncoming(serviceEventState.getSession().getDtsNumber());
                            buttonsVisibilityCallIncoming();

                            // Desbloqueo y lanzamiento de llamada entrante
                            // Evento tambien para dispositvos bloquedos
                            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            onScreenUnlockIncoming();
                            break;
                        // dtsNumber is set before buttonsVisibilityRinging because that method
                        // looks the number up through showContactInfoCalling(dtsNumber).
                        case RINGING:
                            Log.d(getTAG(), " > RINGING");
                            ServiceCallSession serviceCallSession = serviceEventState.getSession();
                            dtsNumber = serviceCallSession.getDtsNumber();
                            textViewNumber.setText(dtsNumber);
                            buttonsVisibilityRinging();
                            break;
                        case CALLING:
                            Log.d(getTAG(), " > CALLING");
                            // This is set before buttonsVisibilityConversation, which looks up the
                            // contact for dtsNumber. refreshCallParameters then sets it again from
                            // the same session.
                            dtsNumber = serviceEventState.getSession().getDtsNumber();
                            buttonsVisibilityConversation();
                            // Obtener numero marcado, tiempo conversacion, estado silencio, altavoz

                            refreshCallParameters(serviceEventState.getSession());

                            // Mantener pantalla encendida
                            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            break;
                        case NO_CALL:
                            Log.d(getTAG(), " > NO_CALL");
                            initButtonsVisibility();
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Clears the session credentials and IS_LOGIN with a synchronous commit, so onStart reads
     * false straight after. The remember-me values in the login preferences are left as they are.
     */
    private void logout() {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(
                getBaseContext()).edit();
        edit.putString(GlobalApp.SHARE_PREF_USERNAME, null);
        edit.putString(GlobalApp.SHARE_PREF_PASSWORD, null);
        edit.putBoolean("IS_LOGIN", false);
        edit.commit();

        if (service != null)
            service.disableCaller();

        onStart();
    }

    /**
     * Restores the login buttons, marks the user as logged in, and calls onStart so the tabs
     * replace the login view. Any exception raised here is only logged.
     */
    private void registerOK(String message) {
        try {
            progressBarLogin.setVisibility(View.GONE);
            buttonSignin.setVisibility(View.VISIBLE);
            buttonCallUs.setVisibility(View.GONE);

            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(
                    getBaseContext()).edit();

            edit.putBoolean("IS_LOGIN", true);
            edit.commit();

            onStart();
        } catch (Exception e) {
            Log.d(getTAG(),e.getMessage());
        }
    }

    /**
     * Shows the message carried by the failed registration. The sign-in click has already made the
     * message view visible.
     */
    private void registerFailed(String message) {
        progressBarLogin.setVisibility(View.GONE);
        buttonSignin.setVisibility(View.VISIBLE);
        buttonCallUs.setVisibility(View.GONE);
        textViewLoginMessage.setText(message);
    }

    /**
     * Changes the window only while the keyguard is restricting input. It then shows the activity
     * over the lock screen, turns the screen on and dismisses the keyguard.
     */
    private void onScreenUnlockIncoming() {
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (km.inKeyguardRestrictedInputMode()) {
            // Desbloqueo de pantalla y encendido de dispositivo por evento de llamada entrante.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
    }

    /**
     * The mirror of onScreenUnlockIncoming. On a device that is still locked it removes the same
     * three flags and sends the task to the back.
     */
    private void onScreenUnlockCallEnd() {
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (km.inKeyguardRestrictedInputMode()) {
            // Quitar los flags de desbloqueo al terminar la llamada y pasar a segundo plano.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            moveTaskToBack(true);
        }
    }

    @Override
    public WeakReference<Activity> getWeakReference() {
        // Returns a new weak reference on every call, so holding it does not keep the activity
        // alive.
        return new WeakReference<Activity>(this);
    }

    /**
     * Limpiamos los campos mostrados en el dial-pad.
     */
    private void clearCallParameters() {
        // The counter is stopped first so that its thread no longer updates the timer.
        // callDuration is not reset here; setCronTime overwrites it when the next call starts.
        stopCron();
        dtsNumber = "";
        textViewNumber.setText("");
        messageTextView.setText("");
    }

    /**
     * Syncs the screen with a session. Speaker and mute are copied only while a service is
     * attached, and the speaker state is pushed back to the service. The number and timer are
     * always updated.
     */
    private void refreshCallParameters(ServiceCallSession session) {
        if (service != null) {
            // Estado de la bocina
            isSpeaker = session.isSpeaker();
            if (isSpeaker) {
                buttonSpeaker.setImageResource(R.drawable.speaker2_on);
            } else {
                isSpeaker = false;
                buttonSpeaker.setImageResource(R.drawable.speaker2_off);
            }
            // Sends the session's speaker state back to the service, so the audio route matches
            // the icon just set.
            service.speakerActive(session.isSpeaker());

            // Estado del microfono
            isMute = session.isMute();
            if (isMute) {
                buttonMicrophone.setImageResource(R.drawable.microphone_off);
            } else {
                buttonMicrophone.setImageResource(R.drawable.microphone_on);
            }
        }

        // Numero marcado
        dtsNumber = session.getDtsNumber();
        textViewNumber.setText(dtsNumber);

        // Tiempo de duracion
        setCronTime(session.getStartCall());
        startCron();
    }

    /**
     * Comportamiento de elementos en llamada entrante
     */

    private void buttonsVisibilityCallIncoming() {
        tabs.setCurrentTab(0);
        tlDialPad.setVisibility(View.INVISIBLE);
        lyDialContact.setVisibility(View.INVISIBLE);
        textViewNumber.setVisibility(View.INVISIBLE);
        buttonAst.setVisibility(View.INVISIBLE);
        buttonNum.setVisibility(View.INVISIBLE);
        buttonDel.setVisibility(View.INVISIBLE);
        buttonCall.setVisibility(View.INVISIBLE);
        buttonHangUp.setVisibility(View.INVISIBLE);
        buttonMicrophone.setVisibility(View.INVISIBLE);
        buttonSpeaker.setVisibility(View.INVISIBLE);
        answerCallView.setVisibility(View.VISIBLE);
    }

    /**
     * Comportamiento de elementos en conversacion
     */
    private void buttonsVisibilityConversation() {

       showContactInfoCalling(dtsNumber);

        lyCallingContactInfo.setVisibility(View.VISIBLE);
        ivCallingImg.setVisibility(View.VISIBLE);

        textViewNumber.setVisibility(View.INVISIBLE);
        lyDialContact.setVisibility(View.INVISIBLE);
        tlDialPad.setVisibility(View.VISIBLE);
        buttonAst.setVisibility(View.VISIBLE);
        buttonNum.setVisibility(View.VISIBLE);
        buttonDel.setVisibility(View.INVISIBLE);
        buttonCall.setVisibility(View.INVISIBLE);
        buttonHangUp.setVisibility(View.VISIBLE);
        buttonMicrophone.setVisibility(View.VISIBLE);
        buttonSpeaker.setVisibility(View.VISIBLE);
        answerCallView.setVisibility(View.GONE);
    }

    /**
     * Comportamiento de elementos mientras timbra la llamada saliente
     */
    private void buttonsVisibilityRinging() {

        showContactInfoCalling(dtsNumber);

        lyCallingContactInfo.setVisibility(View.VISIBLE);
        ivCallingImg.setVisibility(View.VISIBLE);

        textViewNumber.setVisibility(View.INVISIBLE);
        lyDialContact.setVisibility(View.INVISIBLE);
        tlDialPad.setVisibility(View.VISIBLE);
        buttonAst.setVisibility(View.VISIBLE);
        buttonNum.setVisibility(View.VISIBLE);
        buttonDel.setVisibility(View.INVISIBLE);
        buttonCall.setVisibility(View.INVISIBLE);
        buttonHangUp.setVisibility(View.VISIBLE);
        buttonMicrophone.setVisibility(View.INVISIBLE);
        buttonSpeaker.setVisibility(View.INVISIBLE);
        answerCallView.setVisibility(View.GONE);
    }

    /**
     * Comportamiento de elementos inicial
     */
    private void initButtonsVisibility() {

        lyCallingContactInfo.setVisibility(View.INVISIBLE);
        ivCallingImg.setVisibility(View.INVISIBLE);
        tvCallingImgText.setVisibility(View.INVISIBLE);

        textViewNumber.setVisibility(View.VISIBLE);
        lyDialContact.setVisibility(View.INVISIBLE);
        tlDialPad.setVisibility(View.VISIBLE);
        buttonAst.setVisibility(View.VISIBLE);
        buttonNum.setVisibility(View.VISIBLE);
        buttonDel.setVisibility(View.VISIBLE);
        buttonCall.setVisibility(View.VISIBLE);
        buttonHangUp.setVisibility(View.INVISIBLE);

        // Resetting the flags here means the next toggle tap always starts from unmuted and
        // earpiece.
        isMute = false;
        buttonMicrophone.setVisibility(View.INVISIBLE);
        buttonMicrophone.setImageResource(R.drawable.microphone_on);

        buttonSpeaker.setVisibility(View.INVISIBLE);
        isSpeaker = false;
        buttonSpeaker.setImageResource(R.drawable.speaker2_off);

        answerCallView.setVisibility(View.INVISIBLE);
    }

    /**
     *  Busqueda de llamada en conversacion
     *  con los datos del contacto
     */

    public void showContactInfoCalling(String num) {

        Cursor cur = this.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER + " LIKE ?",
                new String[]{"%" + num + "%"}, null);

        TextView tvDetName = findViewById(R.id.tvDialCallingName);
        ImageView ivContactImg = findViewById(R.id.ivCallingContactImg);
        TextView tvContactImgText = findViewById(R.id.tvCallingContactImgText);



        if (cur.moveToNext()) {
            String name = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String photoUri = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));


            Uri image = null;
            if (photoUri != null)
                image = Uri.parse(photoUri);

            tvDetName.setText(name);

            if (image != null) {
                tvContactImgText.setVisibility(View.INVISIBLE);
                ivContactImg.setImageURI(image);
            } else {
                tvContactImgText.setVisibility(View.VISIBLE);
                // The colour depends on num, not on the contact. A number that starts with
                // E164Parse.CO_CC and is longer than 11 characters gets red. One exactly 11 long
                // with that prefix, or any 7-character number, gets green. Everything else gets
                // blue.
                tvContactImgText.setText(String.valueOf(name.charAt(0)));

                // dejamos por defecto colores para identificar
                // prefijo asignado a cada operador
                if (num.startsWith(E164Parse.CO_CC) && num.length() > 11) {
                    // Operadores colombia - celulares
                    // Color rojo
                    tvContactImgText.setBackgroundColor(ContextCompat.getColor(this, R.color.colorContactRed));
                } else if ((num.startsWith(E164Parse.CO_CC) && num.length() == 11) || num.length() == 7) {
                    // Operadores colombia - fijos
                    // Color verde
                    tvContactImgText.setBackgroundColor(ContextCompat.getColor(this, R.color.colorContactgreen));
                } else {
                    tvContactImgText.setBackgroundColor(ContextCompat.getColor(this, R.color.colorContactBlue));
                }
            }
        } else {
            // Clears any photo left from an earlier call, so only the initial letter shows.
            ivContactImg.setImageResource(0);
            tvDetName.setText(E164Parse.getSubscriberNumber(num));
            tvContactImgText.setText(String.valueOf(num.charAt(0)));
            tvContactImgText.setBackgroundColor(ContextCompat.getColor(this, R.color.colorContactgreen));
            tvContactImgText.setVisibility(View.VISIBLE);
        }
        cur.close();
    }


    /**
     * En llamada entrante se busca si el numero existe
     *  en la lista de contactos
     */
    public void findContactIncoming(String num) {

        Cursor cur = this.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER + " LIKE ?",
                new String[]{"%" + num + "%"}, null);

        TextView tvDetName = findViewById(R.id.tvIncomingDtsNumber);
        ImageView ivContactImg = findViewById(R.id.ivIncomingContact);
        TextView tvContactImgText = findViewById(R.id.incomingContactImgText);

        if (cur.moveToNext()) {
            String name = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String photoUri = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));


            Uri image = null;
            if (photoUri != null)
                image = Uri.parse(photoUri);

            tvDetName.setText(name);

            if (image != null) {
                tvContactImgText.setVisibility(View.INVISIBLE);
                ivContactImg.setImageURI(image);
            } else {
                tvContactImgText.setVisibility(View.VISIBLE);
                tvContactImgText.setText(String.valueOf(name.charAt(0)));

                // dejamos por defecto colores para identificar
                // prefijo asignado a cada operador
                if (num.startsWith(E164Parse.CO_CC) && num.length() > 11) {
                    // Operadores colombia - celulares
                    // Color rojo
                    tvContactImgText.setBackgroundColor(ContextCompat.getColor(this, R.color.colorContactRed));
                } else if (num.startsWith(E164Parse.CO_CC) && num.length() == 11) {
                    // Operadores colombia - fijos
                    // Color verde
                    tvContactImgText.setBackgroundColor(ContextCompat.getColor(this, R.color.colorContactgreen));
                } else {
                    tvContactImgText.setBackgroundColor(ContextCompat.getColor(this, R.color.colorContactBlue));
                }
            }
        } else {
            // tvAnswerDstNumber is the same view as tvDetName, since both come from
            // R.id.tvIncomingDtsNumber, so the raw number is shown in the name slot.
            tvAnswerDstNumber.setText(num);
            tvContactImgText.setText(String.valueOf(num.charAt(0)));
            tvContactImgText.setBackgroundColor(ContextCompat.getColor(this, R.color.colorContactgreen));
        }
        cur.close();
    }

    /**
     * En pestaña Marcado al ingresar el numero se realiza una
     *  busqueda de si el numero existe en la lista de contactos
     */
    public void findContact(String num) {

        if (num.isEmpty()) {
            lyDialContact.setVisibility(View.INVISIBLE);
            return;
        }

        Cursor cur = this.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER + " LIKE ?",
                new String[]{"%" + num + "%"}, null);



        if (cur.moveToNext()) {
            String name = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            // The normalized number from the matched row is passed on, so the panel shows the
            // contact's full number rather than the typed fragment.
            String number = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
            String photoUri = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));

            Uri image = null;
            if (photoUri != null)
                image = Uri.parse(photoUri);
            System.out.println(" Name " + name + " Phone " + number);
            showContactInDial(name, number, image);
        } else {
            lyDialContact.setVisibility(View.INVISIBLE);
        }

        cur.close();
    }



    /**
     * Fills the suggestion panel under the dial field and makes it visible. The initial is taken
     * from the name text just set, and the colour follows the same prefix and length rules as the
     * call screens, using the contact's number.
     */
    public void showContactInDial(String name, String number, Uri image) {

        TextView tvDetName = findViewById(R.id.lyDialContactName);
        TextView tvDetNumber = findViewById(R.id.lyDialContactNumber);
        ImageView ivContactImg = findViewById(R.id.lyDialContactImg);
        TextView tvContactImgText = findViewById(R.id.lyDialContactImgText);

        tvDetName.setText(name);
        tvDetNumber.setText(E164Parse.getSubscriberNumber(number));

        if (image != null) {
            tvContactImgText.setVisibility(View.INVISIBLE);
            ivContactImg.setImageURI(image);
        } else {
            ivContactImg.setImageResource(0);
            tvContactImgText.setVisibility(View.VISIBLE);
            tvContactImgText.setText(String.valueOf(tvDetName.getText().charAt(0)));

            // dejamos por defecto colores para identificar
            // prefijo asignado a cada operador
            if (number.startsWith(E164Parse.CO_CC) && number.length() > 11) {
                // Operadores colombia - celulares
                // Color rojo
                tvContactImgText.setBackgroundColor(ContextCompat.getColor(this, R.color.colorContactRed));
            } else if (number.startsWith(E164Parse.CO_CC) && number.length() == 11) {
                // Operadores colombia - fijos
                // Color verde
                tvContactImgText.setBackgroundColor(ContextCompat.getColor(this, R.color.colorContactgreen));
            } else {
                // Color azul
                tvContactImgText.setBackgroundColor(ContextCompat.getColor(this, R.color.colorContactBlue));
            }
        }
        lyDialContact.setVisibility(View.VISIBLE);
    }



    /**
     * A llamada de soporte en boton de login
     */
    public void callUsTest() {
        textViewNumber.setText("5550000");
        dtsNumber = "5550000";
        if (service != null)
            service.call(dtsNumber);
    }


    /**
     * Activar botones de marcado
     */
    public void setButtonsAction() {
        // finalI captures each loop index for its listener. Appending an int to a String adds its
        // digit, so "12" followed by a tap on button 3 becomes "123".
        for(int i = 0; i < arrayButtons.length; i++) {
            final int finalI = i;
            findViewById(arrayButtons[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dtsNumber += finalI;
                    textViewNumber.setText(dtsNumber);
                    tone.startTone(arrayTones[finalI],300);
                    ivCallingImg.setVisibility(View.INVISIBLE);
                    tvCallingImgText.setVisibility(View.INVISIBLE);
                    textViewNumber.setVisibility(View.VISIBLE);
                    // The tone is sent to the service on every digit tap, in a call or not.
                    if (service != null) {
                        service.sendTone("DTMF_"+ finalI);
                    }


                    // Every digit tap runs a new contacts query with the whole number typed so
                    // far.
                    findContact(dtsNumber);

                }
            });
        }

        // * and # use TONE_DTMF_S and TONE_DTMF_P and send the matching S and P tokens. Unlike the
        // digits, they do not search the contacts.
        buttonAst = findViewById(R.id.bS);
        buttonAst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dtsNumber += "*";
                textViewNumber.setText(dtsNumber);
                tone.startTone(ToneGenerator.TONE_DTMF_S,300);
                if (service != null) {
                    service.sendTone("DTMF_"+ "S");
                }
            }
        });

        buttonNum = findViewById(R.id.bH);
        buttonNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dtsNumber += "#";
                textViewNumber.setText(dtsNumber);
                tone.startTone(ToneGenerator.TONE_DTMF_P,300);
                if (service != null) {
                    service.sendTone("DTMF_"+ "P");
                }
            }
        });

        // Removes the last character if there is one. The search that follows on an empty number
        // just hides the suggestion panel.
        buttonDel = findViewById(R.id.ibDelete);
        buttonDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!dtsNumber.isEmpty()) {
                    dtsNumber = dtsNumber.substring(0, dtsNumber.length() - 1);
                    textViewNumber.setText(dtsNumber);
                }
                findContact(dtsNumber);


            }
        });
        // Returning true consumes the long press, so the single-character delete does not also
        // fire.
        buttonDel.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                dtsNumber = "";
                textViewNumber.setText(dtsNumber);
                findContact(dtsNumber);

                return true;
            }
        });

        buttonHangUp = findViewById(R.id.ibHangup);
        buttonHangUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finalizar llamada
                if (service != null) {
                    service.hangUp();
                }
            }
        });

        // The typed number is turned into its subscriber form before the call. An empty number
        // shows a toast, and with no service the tap does nothing.
        buttonCall = findViewById(R.id.ibCall);
        buttonCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (service != null) {
                    if (dtsNumber != null && !dtsNumber.isEmpty()) {
                        // Obtener numero de abonado
                        String number = E164Parse.getSubscriberNumber(dtsNumber);
                        service.call(number);
                    } else {
                        Toast.makeText(MainActivity.this, "INGRESE UN NUMERO", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        buttonAnswerHandUp = findViewById(R.id.ibIncomingHangup);
        buttonAnswerHandUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (service != null) {
                    System.out.println(">>>>>>>>>>>>>>>>>>>>> envio hangup");
                    service.hangUp();
                }
            }
        });

        buttonAnswerCall = findViewById(R.id.ibIncomingAnswer);
        buttonAnswerCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (service != null) {
                    service.answerCall();
                }
            }
        });

        // The icon, the service call and isSpeaker are changed together, so the next tap reads the
        // state this one set.
        buttonSpeaker = findViewById(R.id.ibSpeaker);
        buttonSpeaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (service != null) {
                    if (!isSpeaker) {
                        // Activar bocina
                        buttonSpeaker.setImageResource(R.drawable.speaker2_on);
                        service.speakerActive(true);
                        isSpeaker = true;
                    } else {
                        // Desactivar bocina
                        buttonSpeaker.setImageResource(R.drawable.speaker2_off);
                        service.speakerActive(false);
                        isSpeaker = false;
                    }
                }
            }
        });

        buttonMicrophone = findViewById(R.id.ibMic);
        buttonMicrophone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (service != null) {
                    if (!isMute) {
                        // Desactivar microfono
                        buttonMicrophone.setImageResource(R.drawable.microphone_off);
                        service.microphoneMute(true);
                        isMute = true;
                    } else {
                        // Activar microfono
                        buttonMicrophone.setImageResource(R.drawable.microphone_on);
                        service.microphoneMute(false);
                        isMute = false;
                    }
                }
            }
        });

        // Tapping the suggestion copies the shown subscriber number into the display and turns it
        // back to E.164 form for dtsNumber.
        lyDialContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView tvDetNumber = findViewById(R.id.lyDialContactNumber);
                dtsNumber = E164Parse.getE164Number(tvDetNumber.getText().toString());
                textViewNumber.setText(tvDetNumber.getText());
            }
        });

        // Both fields must be non-empty. getText().toString() never returns null, so only the
        // isEmpty checks matter. The credentials go into the default preferences, and remember-me
        // either saves a copy in the login preferences or clears them entirely.
        buttonSignin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String username = editTextUsername.getText().toString();
                String password = editTextPassword.getText().toString();

                if (!(username != null && !username.isEmpty()) || !(password != null && !password.isEmpty())) {
                    Toast.makeText(getBaseContext(), "DEBE INGRESAR USUARIO Y PASSWORD",
                            Toast.LENGTH_LONG).show();
                    return;
                }

                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(
                        getBaseContext()).edit();

                edit.putString(GlobalApp.SHARE_PREF_USERNAME, username);
                edit.putString(GlobalApp.SHARE_PREF_PASSWORD, password);

                if (checkBoxRemember.isChecked()) {
                    loginPrefsEditor.putBoolean(GlobalApp.LOGIN_PREF_REMEMBER, true);
                    loginPrefsEditor.putString(GlobalApp.LOGIN_PREF_USERNAME, username);
                    loginPrefsEditor.putString(GlobalApp.LOGIN_PREF_PASSWORD, password);
                    loginPrefsEditor.commit();
                } else {
                    loginPrefsEditor.clear();
                    loginPrefsEditor.commit();
                }

                textViewLoginMessage.setText("");
                textViewLoginMessage.setVisibility(View.VISIBLE);
                // From here the form waits: only registerOK or registerFailed, run on an
                // ON_REGISTER event, bring the sign-in button back.
                buttonSignin.setVisibility(View.GONE);
                buttonCallUs.setVisibility(View.GONE);
                progressBarLogin.setVisibility(View.VISIBLE);

                edit.commit();
            }
        });

        // Sets the call-us flag and writes the fixed credentials without touching remember-me. A
        // successful registration then makes the support call through callUsTest.
        buttonCallUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isCallUs = true;

                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(
                        getBaseContext()).edit();

                edit.putString(GlobalApp.SHARE_PREF_USERNAME, "+5700000000");
                edit.putString(GlobalApp.SHARE_PREF_PASSWORD, GlobalApp.PASSWORD_CALL_US);

                textViewLoginMessage.setText("");
                textViewLoginMessage.setVisibility(View.VISIBLE);
                buttonSignin.setVisibility(View.GONE);
                buttonCallUs.setVisibility(View.GONE);
                progressBarLogin.setVisibility(View.VISIBLE);

                edit.commit();
            }
        });
        // Assigned last in setButtonsAction. initButtonsVisibility, called right after from
        // onCreateElements, relies on it.
        answerCallView = findViewById(R.id.lyIncoming);
    }

    /**
     * Manejador de la duracion de la llamada
     */

    private volatile Thread cronThread;
    /**
     * Clears the conversation flag and interrupts the worker so that it leaves its one-second
     * sleep without waiting.
     */
    private void stopCron() {

        Log.d(getTAG(),"STOP THREAD CRON");
        conversation = false;
        if (cronThread != null) {
            cronThread.interrupt();
        }
    }

    /**
     * Stops any earlier counter and starts a new one. startCron sets conversation back to true
     * straight after stopCron, so an old thread could miss the pause. The identity check in the
     * loop makes the replaced thread exit anyway.
     */
    private void startCron() {
        // Un solo hilo cuenta: el anterior se detiene
        stopCron();
        conversation = true;
        Log.d(getTAG(),"NEW THREAD CRON");
        cronThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (conversation && cronThread == Thread.currentThread()) {
                    try {
                        Thread.sleep(1000);
                        // One second is added after each sleep, on top of the time setCronTime
                        // already counted.
                        callDuration += 1000;
                        if (conversation == true) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Splits the milliseconds into hours, leftover minutes and
                                    // leftover seconds. For example, 3725000 ms gives 1 hour, 62 −
                                    // 60 = 2 minutes and 3725 − 3720 = 5 seconds, shown as
                                    // 01:02:05.
                                    String hms = String.format("%02d:%02d:%02d",
                                            TimeUnit.MILLISECONDS.toHours(callDuration),
                                            TimeUnit.MILLISECONDS.toMinutes(callDuration) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(callDuration)),
                                            TimeUnit.MILLISECONDS.toSeconds(callDuration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(callDuration)));
                                    tvCallingCron.setText(hms);
                                }
                            });
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        cronThread.start();
    }

    /**
     * t is the call's start time in epoch milliseconds. The elapsed time is measured against the
     * current clock.
     */
    private void setCronTime(Long t){
        callDuration = System.currentTimeMillis() - t;
    }

    /**
     * Iniciar una llamada desde la lista de contactos
     */
    public void callFromContact(String number) {
        tabs.setCurrentTab(0);
        if(!conversation) {
            this.dtsNumber = number;
            String str = E164Parse.getSubscriberNumber(dtsNumber);
            textViewNumber.setText(str);
            if (service != null) {
                service.call(str);
            }
        }
    }

    /**
     * Lets another component change isAutoPause while the activity is alive. The new value is used
     * at the next CALL_END.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoPause = intent.getBooleanExtra("AUTO_PAUSE_CALL", false);
            Log.d(getTAG(),"isAutoPause " + isAutoPause);
        }
    };

    /**
     * Pausing stops the counter. It resumes only when a later CALLING or CALL_CONVERSATION event
     * calls refreshCallParameters, which recomputes the duration from the session's start time.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Detenemos el thread
        stopCron();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate. The tone generator is released at the
        // same time.
        unregisterReceiver(mMessageReceiver);
        tone.release();
    }

    @Override
    public String getTAG() {
        // The log tag used by every Log.d call in this activity.
        return "MainActivity";
    }
}
