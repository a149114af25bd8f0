/*
 * A template for a tab's list: fillListView first asks the subclass to build the adapter and then
 * to attach the click listener, each time on the activity and ListView given at construction.
 */
package net.cytatra.softphone_corp;

import android.app.Activity;
import android.widget.ListView;

/**
 * A list of one of MainActivity's tabs: the subclass fills the ListView and handles its clicks.
 */
public abstract class AbstractListView {

    private SoftphoneActivity activity;
    private ListView listView;

    public AbstractListView(SoftphoneActivity activity, ListView listView) {
        this.activity = activity;
        this.listView = listView;
    }

    /**
     * Receives the stored activity typed as a plain Activity; a subclass casts getActivity() when
     * it needs more.
     */
    public abstract void setAdapter(Activity activity, ListView listView);

    public abstract void setListener(ListView listView);

    public void fillListView() {
        setAdapter(activity, listView);
        setListener(listView);
    }

    public SoftphoneActivity getActivity() {
        return activity;
    }
}
