/*
 * Only these columns exist here, while Android's call log has more, such as countryiso, so an
 * insert that names another column fails.
 */
package net.cytatra.stubs;

/**
 * Stand-in for Android's call-log provider (authority call_log): the CallLog.Calls columns that
 * SoftphoneService.insertPlaceholderCall writes.
 */
public class CallLogProvider extends TableProvider {

    public CallLogProvider() {
        super("calls", "number TEXT, date INTEGER, duration INTEGER, type INTEGER, new INTEGER, name TEXT,"
                + " numbertype INTEGER, numberlabel TEXT");
    }
}
