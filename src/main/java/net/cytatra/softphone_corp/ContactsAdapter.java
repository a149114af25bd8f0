/*
 * Renders each Contact into the contact_item layout for the contacts ListView. The sentinel row is
 * drawn empty; any other row shows the name, an edit icon that opens the contact in the system
 * contacts app, and either the contact's photo or a badge with the first letter of the name,
 * colored by how many numbers the contact has and their shape.
 */
package net.cytatra.softphone_corp;

import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * an adapter to manage the displaying of each item in the listview from contacts
 */
public class ContactsAdapter extends ArrayAdapter<Contact> {

    public ContactsAdapter(@NonNull Context context, ArrayList<Contact> contact) {
        // Resource id 0 because getView inflates contact_item itself and never uses ArrayAdapter's
        // default item view.
        super(context, 0, contact);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        Contact contact = getItem(position);
        if(convertView == null){
            // Rows are recycled, so both branches below set every view they use; otherwise a
            // recycled row would keep the previous contact's name, image, badge or click listener.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.contact_item, null);
        }

        if(contact.getName().equals(ContactListView.END_LIST_CONTACT)){
            ImageView img = convertView.findViewById(R.id.ivContactImg);
            TextView txtView = convertView.findViewById(R.id.textViewContact);
            TextView tvContactName = convertView.findViewById(R.id.tvContactName);
            tvContactName.setText("");
            ImageView edit = convertView.findViewById(R.id.ivEdit);
            edit.setImageResource(0);
            edit.setOnClickListener(null);
            txtView.setVisibility(View.INVISIBLE);
            img.setBackgroundResource(0);
            img.setImageResource(0);
            return convertView;
        }

        ImageView img = convertView.findViewById(R.id.ivContactImg);
        TextView txtView = convertView.findViewById(R.id.textViewContact);
        TextView tvContactName = convertView.findViewById(R.id.tvContactName);
        tvContactName.setText(contact.getName());
        ImageView edit = convertView.findViewById(R.id.ivEdit);
        edit.setImageResource(R.drawable.ic_edit);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.getLookupUri(contact.getId(), contact.getLookupKey()));
                // Required because the adapter's context is the activity's base context, not an
                // Activity, and starting an activity from such a context needs a new task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
        });

        if(contact.getPhoto() != null){
            txtView.setVisibility(View.INVISIBLE);
            img.setImageURI(contact.getPhoto());
        }else{
            txtView.setVisibility(View.VISIBLE);
            // charAt(0) needs a non-empty display name; it throws StringIndexOutOfBoundsException
            // on an empty one.
            txtView.setText(String.valueOf(contact.getName().charAt(0)));
            img.setImageResource(0);
            // Badge color: more than one number is yellow; a single number starting with +57 is
            // red when longer than 11 characters (+573001234567 has 13) and green at exactly 11
            // (+5712345678); any other single number is blue; no numbers is gray.
            if(contact.getNumbers().size() > 1){
                txtView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorContactYellow));
            }else if(contact.getNumbers().size() == 1){
                String number = contact.getNumbers().getFirst();
                if(number.startsWith(E164Parse.CO_CC) && number.length() > 11){
                    txtView.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.colorContactRed));
                } else if(number.startsWith(E164Parse.CO_CC) && number.length() == 11){
                    txtView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorContactgreen));
                } else {
                    txtView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorContactBlue));
                }
            }else{
                txtView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorContactGray));

            }
        }
        return convertView;
    }
}
