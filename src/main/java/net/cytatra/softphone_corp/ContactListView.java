/*
 * Fills the contacts list from the phone rows of the system contacts provider and turns a tap on a
 * row into a call. setAdapter reads the rows in display-name order, merges rows that share a
 * display name into one Contact, appends a sentinel Contact as the last row and hands the list to
 * ContactsAdapter. setListener ignores that sentinel, shows a toast for a contact without numbers,
 * and otherwise opens NumberDialogFragment, whose chosen number goes to
 * MainActivity.callFromContact in +57 form. Both the listener and the dialog cast the host
 * activity to MainActivity.
 */
package net.cytatra.softphone_corp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;

public class ContactListView extends AbstractListView {

    public static final String END_LIST_CONTACT = "END_LIST_CONTACT";
    /**
     * Keyed by display name, so two address-book entries with the same name share one Contact,
     * which keeps the id, lookup key and photo of the first row seen; the LinkedHashMap keeps that
     * first-seen order, which is the ascending name order of the query.
     */
    private LinkedHashMap<String, Contact> contacts = new LinkedHashMap<>();

    public ContactListView(SoftphoneActivity activity, ListView listView) {
        super(activity, listView);
    }

    @Override
    public void setAdapter(Activity activity, ListView listView) {
        Cursor cursor = activity.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                null,
                null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        while (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            // NORMALIZED_NUMBER is the provider's E.164 form, such as +573001234567, which is the
            // shape the +57 checks in ContactsAdapter and E164Parse work on.
            String phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
            // getColumnIndexOrThrow raises IllegalArgumentException if the column is absent, where
            // getColumnIndex above would return -1.
            String lookupKey = cursor.getString(
                    cursor.getColumnIndexOrThrow(
                            ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY
                    )
            );
            long id = cursor.getLong(
                    cursor.getColumnIndexOrThrow(
                            ContactsContract.CommonDataKinds.Phone._ID
                    )
            );
            String photo_uri = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
            Uri picture = null;
            if (photo_uri != null) {
                picture = Uri.parse(photo_uri);
            }
            // For example, rows (Ana, +573001234567) and (Ana, +5712345678) give one Contact named
            // Ana holding both numbers, in row order.
            if (contacts.containsKey(name)) {
                contacts.get(name).addNumber(phone);
            } else {
                Contact contact = new Contact(id, lookupKey, name, phone, picture);
                contacts.put(name, contact);
            }
        }
        cursor.close();

        ArrayList<Contact> contactsArray = new ArrayList<>();
        for (Contact c : contacts.values()) {
            System.out.println(c);
            contactsArray.add(c);
        }
        // Sentinel row at the end of the list; ContactsAdapter draws it blank and the click
        // listener ignores it, both by comparing the name with END_LIST_CONTACT.
        contactsArray.add(new Contact(END_LIST_CONTACT, END_LIST_CONTACT));
        // The adapter gets the base context, not the activity, which is why its edit icon must add
        // FLAG_ACTIVITY_NEW_TASK when it starts an activity.
        ContactsAdapter contactsAdapter = new ContactsAdapter(activity.getBaseContext(), contactsArray);
        listView.setAdapter(contactsAdapter);
    }

    @Override
    public void setListener(ListView listView) {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Contact contact = ((ContactsAdapter) parent.getAdapter()).getItem(position);
                // The sentinel is recognized by its name alone, so a tap on the last row does
                // nothing.
                if (contact.getName().equals(END_LIST_CONTACT)) {
                    return;
                }
                if (contact.getNumbers().isEmpty()) {
                    Toast.makeText(getActivity(), "El Contacto no tiene un numero reconocible", Toast.LENGTH_LONG).show();
                } else {
                    NumberDialogFragment dialog = new NumberDialogFragment();
                    dialog.setNumbers(contact.getNumbers());
                    dialog.setActivity(ContactListView.this.getActivity());
                    // The cast fails with ClassCastException unless the host is a MainActivity;
                    // the dialog's click handler relies on the same cast.
                    dialog.show(((MainActivity) ContactListView.this.getActivity()).getSupportFragmentManager(), "missing");
                    System.out.println("TERMINO DIALOG");
                }
            }
        });
    }

    /**
     * Lists one contact's numbers and calls the chosen one. Call setNumbers before show: the
     * numbers are kept in the arguments, so that a dialog that the system recreates (on a
     * rotation) still has them, with its new activity.
     */
    public static class NumberDialogFragment extends DialogFragment {

        private Activity activity;
        private LinkedList<String> numbers;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Reads the numbers back from the arguments, not the field, and rebinds activity to
            // the current host, replacing whatever setActivity stored.
            numbers = (LinkedList<String>) getArguments().getSerializable("numbers");
            activity = getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final CharSequence[] items = new CharSequence[numbers.size()];
            for (int i = 0; i < numbers.size(); i++) {
                // Shows each number in local dial form: +573001234567 loses +57, leaves ten digits
                // and becomes 033001234567; +5712345678 leaves eight digits and keeps the last
                // seven, 2345678.
                items[i] = E164Parse.getSubscriberNumber(numbers.get(i));
            }
            builder.setTitle("Llamar")
                    .setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Converts the tapped label back: 033001234567 starts with 03 and
                            // becomes +573001234567, and the seven-digit 2345678 becomes
                            // +5712345678, so both examples above return to the stored number.
                            String callee = E164Parse.getE164Number((String) items[which]);
                            ((MainActivity) activity).callFromContact(callee);
                        }
                    });
            return builder.create();
        }

        /**
         * Keeps the list both in the field and in a Bundle; the Bundle copy is the one
         * onCreateDialog uses.
         */
        public void setNumbers(LinkedList<String> numbers) {
            this.numbers = numbers;
            Bundle arguments = new Bundle();
            arguments.putSerializable("numbers", numbers);
            setArguments(arguments);
        }

        public void setActivity(Activity activity) {
            this.activity = activity;
        }
    }
}
