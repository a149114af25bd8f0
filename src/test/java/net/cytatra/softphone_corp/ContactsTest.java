/*
 * Drives the app through its views, with contacts written straight into the provider and, for
 * calls, a local SipServer. It checks that typed digits find a contact, that the contacts tab
 * merges rows by name and opens the view and insert screens, and that finished calls appear in the
 * call log and can be dialled again. Each step waits on visible text or on the messages the server
 * received.
 */
package net.cytatra.softphone_corp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.ToneGenerator;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import net.cytatra.stubs.SipServer;

/** The dial pad's contact lookup, the contacts tab and the call-log tab. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest extends AppTest {

    /** A phone row, as the device's contacts app writes it. */
    private void addContact(String name, String normalizedNumber) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name);
        // Passing null stores the row without a normalized number.
        values.put(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER, normalizedNumber);
        // The lookup key follows the name, so both Ana rows share one key.
        values.put(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY, "key-" + name);
        host.service().getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
    }

    private View row(ListView list, int position) {
        // Builds the row's view fresh, with nothing to recycle, so its texts reflect the current
        // data.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void dialPadShowsTheMatchingContactAndTakesItsNumber() {
        addContact("Ana", "+573001234567");
        // No account is stored and no server runs, so the dial pad is exercised without
        // registering.
        preferences.edit().putBoolean("IS_LOGIN", true).commit();
        activity = host.launch();
        click(R.id.b3, R.id.b0, R.id.b0, R.id.b1, R.id.b2);
        assertEquals("30012", text(R.id.tvDialDtsNumber));
        // Every key plays its tone; the fifth one played, at index 4, belongs to the last key, 2.
        assertEquals(ToneGenerator.TONE_DTMF_2, ShadowToneGenerator.getPlayedTones().get(4).type());
        assertTrue(shown(R.id.lyDialContact));
        assertEquals("Ana", text(R.id.lyDialContactName));
        // The match shows the stored number +573001234567 in its dialled form, 033001234567.
        assertEquals("033001234567", text(R.id.lyDialContactNumber));
        click(R.id.lyDialContact);
        assertEquals("033001234567", text(R.id.tvDialDtsNumber));

        click(R.id.bS, R.id.bH);
        // The test expects the display to hold the contact's stored number again once more keys
        // are pressed, with * and # appended.
        assertEquals("+573001234567*#", text(R.id.tvDialDtsNumber));
        click(R.id.ibDelete);
        assertEquals("+573001234567*", text(R.id.tvDialDtsNumber));
        // A long press clears all digits, and the contact panel disappears with them.
        activity.findViewById(R.id.ibDelete).performLongClick();
        assertEquals("", text(R.id.tvDialDtsNumber));
        assertFalse(shown(R.id.lyDialContact));
    }

    @Test
    public void contactsTabListsMergedContactsAndCallsTheChosenNumber() throws Exception {
        addContact("Ana", "+573001234567");
        addContact("Beto", null);
        addContact("Ana", "+5716012345");
        try (SipServer server = new SipServer(USER, PASSWORD, false)) {
            startSignedIn();
            ((TabHost) activity.findViewById(R.id.tabhost)).setCurrentTabByTag("TAB_CONTACT");
            assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
            ListView list = activity.findViewById(R.id.listView);
            ListAdapter adapter = list.getAdapter();
            // The test expects three rows: Ana once for both her numbers, then Beto, then a row
            // whose name is empty.
            assertEquals(3, adapter.getCount());
            View ana = row(list, 0);
            assertEquals("Ana", ((TextView) ana.findViewById(R.id.tvContactName)).getText().toString());
            TextView avatar = ana.findViewById(R.id.textViewContact);
            assertEquals("A", avatar.getText().toString());
            // The avatar shows the first letter on a colour chosen by the app; for Ana it is the
            // yellow one.
            assertEquals(activity.getColor(R.color.colorContactYellow), ((ColorDrawable) avatar.getBackground()).getColor());
            assertEquals("Beto", ((TextView) row(list, 1).findViewById(R.id.tvContactName)).getText().toString());
            assertEquals("", ((TextView) row(list, 2).findViewById(R.id.tvContactName)).getText().toString());

            // The edit icon opens the contact for viewing and the add button opens the insert
            // screen; the host records both as starts of other activities.
            ana.findViewById(R.id.ivEdit).performClick();
            host.pump();
            assertEquals(Intent.ACTION_VIEW, host.otherActivityStarts.get(host.otherActivityStarts.size() - 1).getAction());
            click(R.id.fab);
            host.pump();
            assertEquals(ContactsContract.Intents.Insert.ACTION,
                    host.otherActivityStarts.get(host.otherActivityStarts.size() - 1).getAction());

            // Beto has no number, so tapping him brings a toast instead of a dialog.
            list.performItemClick(row(list, 1), 1, 1);
            assertEquals("El Contacto no tiene un numero reconocible", ShadowToast.getTextOfLatestToast());
            list.performItemClick(ana, 0, 0);
            host.pump();
            // Turned while it shows, the dialog comes back with its numbers.
            activity = host.rotate();
            AlertDialog numbers = ShadowAlertDialog.getLatestAlertDialog();
            // Item 1 is the second number, +5716012345, shown as 6012345.
            assertEquals("6012345", shadowOf(numbers).getItems()[1].toString());
            shadowOf(numbers).clickOnItem(0);
            // Choosing item 0 dials the first number, which shows up as an INVITE reaching the
            // server and as the same digits on the dial pad.
            host.waitFor("the call", 5000, () -> server.messages().contains("INVITE sip:033001234567@"));
            assertEquals("033001234567", text(R.id.tvDialDtsNumber));
            click(R.id.ibHangup);
        }
    }

    @Test
    public void callLogTabListsAFinishedCallAndCallsItBack() throws Exception {
        try (SipServer server = new SipServer(USER, PASSWORD, false)) {
            startSignedIn();
            dialAndWaitForTheAnswer();
            // Waiting for the timer to show one second makes the call last a full second before it
            // is hung up.
            host.waitFor("the timer", 3000, () -> text(R.id.tvDialCallingCron).equals("00:00:01"));
            click(R.id.ibHangup);
            host.waitFor("the dial pad", 5000, () -> shown(R.id.ibCall));
            // A call hung up while it rings lasts 0 s, whatever the call before it lasted.
            click(R.id.b6, R.id.b0, R.id.b1, R.id.b7, R.id.b7, R.id.b8, R.id.b8, R.id.ibCall);
            host.waitFor("LLAMANDO...", 5000, () -> text(R.id.tvDialCallingCron).equals("LLAMANDO..."));
            click(R.id.ibHangup);
            // Hanging up before an answer is expected to send CANCEL to the server.
            host.waitFor("the CANCEL", 5000, () -> server.messages().contains("CANCEL sip:6017788@"));
            host.waitFor("the dial pad", 5000, () -> shown(R.id.ibCall));
            ((TabHost) activity.findViewById(R.id.tabhost)).setCurrentTabByTag("TAB_REGISTER");
            ListView list = activity.findViewById(R.id.listView2);
            // Both calls are listed newest first: the cancelled one as RECHAZADA lasting 0 s, then
            // the answered one as SALIENTE.
            assertEquals(2, list.getAdapter().getCount());
            String unanswered = ((TextView) row(list, 0)).getText().toString();
            assertTrue(unanswered, unanswered.startsWith("6017788\nRECHAZADA  ") && unanswered.endsWith("  0 s"));
            View call = row(list, 1);
            assertTrue(((TextView) call).getText().toString().startsWith("5551234\nSALIENTE  "));
            list.performItemClick(call, 1, 1);
            String invite = "INVITE sip:5551234@";
            // The callback shows up as a second INVITE to the same number, because its last
            // occurrence lies after its first.
            host.waitFor("the call back", 5000, () -> server.messages().lastIndexOf(invite) > server.messages().indexOf(invite));
            click(R.id.ibHangup);
        }
    }
}
