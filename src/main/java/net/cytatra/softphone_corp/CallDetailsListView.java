/*
 * Reads every row of the device call log into CallDetail objects when the tab's list is filled,
 * shows each one through its toString in a one-line item layout, and on a tap hands that row's
 * number to MainActivity to dial. The list is a snapshot that is rebuilt only when setAdapter runs
 * again.
 */
package net.cytatra.softphone_corp;

import android.app.Activity;
import android.database.Cursor;
import android.provider.CallLog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The call-log tab: the device's call log, newest first; tapping a call dials its number again.
 */
public class CallDetailsListView extends AbstractListView {

    public CallDetailsListView(MainActivity activity, ListView listView) {
        super(activity, listView);
    }

    @Override
    public void setAdapter(Activity activity, ListView listView) {
        // Holds the rows that SoftphoneService.insertPlaceholderCall writes after each call.
        Cursor cursor = activity.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null,
                CallLog.Calls.DEFAULT_SORT_ORDER);
        // The rows are copied out so the cursor can be closed before the adapter is built; the
        // adapter never sees the cursor.
        ArrayList<CallDetail> calls = new ArrayList<>();
        while (cursor.moveToNext()) {
            // Columns are looked up by name for each row, and an unknown call type becomes a null
            // type that shows an empty label.
            calls.add(new CallDetail(
                    cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER)),
                    cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME)),
                    cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE)),
                    cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION)),
                    CallDetail.CALL_TYPE.fromCallLog(cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE)))));
        }
        cursor.close();
        listView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, calls));
    }

    @Override
    public void setListener(ListView listView) {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter holds CallDetail objects, so the item at the tapped position is that
                // row; the cast to MainActivity holds because the constructor accepts only a
                // MainActivity.
                CallDetail call = (CallDetail) parent.getItemAtPosition(position);
                ((MainActivity) getActivity()).callFromContact(call.getNumber());
            }
        });
    }
}
