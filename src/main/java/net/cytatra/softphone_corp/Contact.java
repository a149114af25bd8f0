/*
 * Groups one person's numbers under a name. The full constructor also keeps the provider's id,
 * lookup key and photo, the short one only a name and a first number, and addNumber appends more
 * numbers as further rows for the same name turn up.
 */
package net.cytatra.softphone_corp;

import android.net.Uri;

import java.util.LinkedList;

/**
 * A device contact with all its phone numbers (ContactListView merges rows by display name).
 */
public class Contact {

    private long id;
    private String lookupKey;
    private String name;
    /**
     * getNumbers hands out this list itself, so a caller that adds to it changes the contact.
     */
    private LinkedList<String> numbers = new LinkedList<>();
    private Uri photo;

    public Contact(long id, String lookupKey, String name, String number, Uri photo) {
        // Chaining stores the name and first number first, then the provider fields; with the
        // short constructor, id stays 0 and the others stay null.
        this(name, number);
        this.id = id;
        this.lookupKey = lookupKey;
        this.photo = photo;
    }

    public Contact(String name, String number) {
        this.name = name;
        addNumber(number);
    }

    /**
     * A null number, one that the provider could not normalize, is not kept.
     */
    public void addNumber(String number) {
        if (number != null) {
            numbers.add(number);
        }
    }

    public long getId() {
        return id;
    }

    public String getLookupKey() {
        return lookupKey;
    }

    public String getName() {
        return name;
    }

    public LinkedList<String> getNumbers() {
        return numbers;
    }

    public Uri getPhoto() {
        return photo;
    }

    @Override
    public String toString() {
        return "Contact{" + "id=" + id + ", name='" + name + "', numbers=" + numbers + ", photo=" + photo + '}';
    }
}
