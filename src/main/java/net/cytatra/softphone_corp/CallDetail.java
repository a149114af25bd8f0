/*
 * Wraps one call-log row and renders it as the two-line text that the call-log list shows;
 * CALL_TYPE maps the platform's numeric call types to the Spanish labels used in that text.
 */
package net.cytatra.softphone_corp;

import android.provider.CallLog;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One row of the call log, as the call-log tab shows it.
 */
public class CallDetail {

    public enum CALL_TYPE {
        OUTGOING_TYPE(CallLog.Calls.OUTGOING_TYPE, "SALIENTE"),
        INCOMING_TYPE(CallLog.Calls.INCOMING_TYPE, "ENTRANTE"),
        MISSED_TYPE(CallLog.Calls.MISSED_TYPE, "PERDIDA"),
        REJECTED_TYPE(CallLog.Calls.REJECTED_TYPE, "RECHAZADA");

        private final int callLogType;
        private final String label;

        CALL_TYPE(int callLogType, String label) {
            this.callLogType = callLogType;
            this.label = label;
        }

        /**
         * The type of a CallLog.Calls.TYPE value, or null for one that this app does not write.
         */
        public static CALL_TYPE fromCallLog(int callLogType) {
            // A linear search over the four values; any other platform type, such as a voicemail,
            // matches none and yields null.
            for (CALL_TYPE type : values()) {
                if (type.callLogType == callLogType) {
                    return type;
                }
            }
            return null;
        }
    }

    private String number;
    private String name;
    /**
     * Milliseconds since the epoch, as CallLog.Calls.DATE stores them.
     */
    private long date;
    /**
     * In seconds; toString prints it unchanged.
     */
    private long duration;
    /**
     * Null for a call type that CALL_TYPE does not cover.
     */
    private CALL_TYPE type;

    public CallDetail(String number, String name, long date, long duration, CALL_TYPE type) {
        this.number = number;
        this.name = name;
        this.date = date;
        this.duration = duration;
        this.type = type;
    }

    public String getNumber() {
        return number;
    }

    /**
     * The contact's name, or the number when the call matched no contact; then the type, the date
     * and the duration in seconds.
     */
    @Override
    public String toString() {
        String who = (name == null || name.isEmpty()) ? E164Parse.getSubscriberNumber(number) : name;
        // A null type prints an empty label instead of failing.
        String label = type == null ? "" : type.label;
        // The date uses the device's default time zone. For example, an outgoing call that lasted
        // 1 s ends with SALIENTE, two spaces, the day and time as dd/MM/yyyy HH:mm, two spaces and
        // 1 s.
        return who + "\n" + label + "  " + new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(date)) + "  " + duration + " s";
    }
}
