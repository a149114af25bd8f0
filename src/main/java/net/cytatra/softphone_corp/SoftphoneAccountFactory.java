/*
 * Builds a SoftphoneAccount from shared preferences, or returns null when the stored username or
 * password is missing or empty. The host is copied even when null, the port is always set to 0,
 * and autorun defaults to true when unset.
 */
package net.cytatra.softphone_corp;

import android.content.SharedPreferences;

import app.global.GlobalApp;

public class SoftphoneAccountFactory {

    public static SoftphoneAccount getAccount(SharedPreferences sp) {
        SoftphoneAccount result = new SoftphoneAccount();

        String username = sp.getString(GlobalApp.SHARE_PREF_USERNAME, null);
        String host = sp.getString("accountHost", null);
        String password = sp.getString(GlobalApp.SHARE_PREF_PASSWORD, null);
        boolean autorun = sp.getBoolean("accountAutorun", true);

        if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
            return null;
        }

        result.setUsername(username);
        result.setPassword(password);
        result.setHost(host);
        result.setPort(0);
        result.setAutorun(autorun);

        return result;
    }
}
