/*
 * Holds app-wide constants: display name, version label, preference keys, log tag, call-us contact
 * details and the current year. Other classes read these as static fields, so nothing here needs
 * to be created or called in any order.
 */
package app.global;

import java.util.Calendar;
import java.util.GregorianCalendar;

public final class GlobalApp {

    public static String PROJECT_NAME = "Acme - Teléfono Virtual Corp.";
    
    /**
     * Fixed at compile time. Code that branches on it always takes the production path.
     */
    public static final ConnectionType CONNECTION_TYPE = ConnectionType.PRODUCTION;
    
    public static final String VERSION = "Versión 1.2.4 [25-May-2018]";
   
    //Llaves para manejo de preferencias en SharedPreferences
    public static final String LOGIN_PREF = "loginPreferences";
    /**
     * Key names inside the LOGIN_PREF preferences file. The values stored under them are written
     * elsewhere.
     */
    public static final String LOGIN_PREF_USERNAME = "loginUsername";
    public static final String LOGIN_PREF_PASSWORD = "loginPassword";
    public static final String LOGIN_PREF_REMEMBER = "loginRemember";
    /**
     * Keys for the account credentials, kept separate from the login-screen keys above.
     */
    public static final String SHARE_PREF_USERNAME = "accountUsername";
    public static final String SHARE_PREF_PASSWORD = "accountPassword";
    
    public static final String LOG_TAG = "AcmeSoftphoneCorp";
    
    public static final String CALL_US_NUMBER = "5550100";
    public static final String USERNAME_CALL_US = "USERNAME_PLACEHOLDER";
    public static final String PASSWORD_CALL_US = "PASSWORD_PLACEHOLDER";
    
    /**
     * Computed once, when the class first loads. A process that stays alive past New Year keeps
     * showing the old year, for example in the about dialog credits.
     */
    public static final int CURRENT_YEAR = GregorianCalendar.getInstance().get(Calendar.YEAR);

}
