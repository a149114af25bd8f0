/*
 * Only these columns exist here, while Android's provider has many more, such as data1, so a query
 * that names another column fails.
 */
package net.cytatra.stubs;

/**
 * Stand-in for Android's contacts provider (authority com.android.contacts): the phone rows with
 * the columns that the app reads; data4 is the normalized (E.164) number.
 */
public class ContactsProvider extends TableProvider {

    public ContactsProvider() {
        super("phones", "display_name TEXT, data4 TEXT, lookup TEXT, photo_uri TEXT");
    }
}
