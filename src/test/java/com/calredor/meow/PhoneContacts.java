/*
 * Serves contacts from an in-memory SQLite database so code that queries the contacts provider
 * reads fixed rows. onCreate must run first to create the tables; add and photo fill them and
 * chain, and query maps each known URI onto one table, while the other operations change nothing.
 */
package com.calredor.meow;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

/**
 * The phone's contacts provider, holding contacts as a phone does: a row for the contact, with
 * its photo if it has one, and a data row for each email and phone number.
 */
public class PhoneContacts extends ContentProvider {
    private SQLiteDatabase mDatabase;

    @Override
    public boolean onCreate() {
        mDatabase = SQLiteDatabase.create(null);
        // data15 is the column Contacts.Photo.PHOTO names, so photo can write the picture through
        // that constant and a photo query finds it there.
        mDatabase.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number INTEGER, data15 BLOB)");
        // data1 holds the address or number and data2 its type, as in the provider's Email and
        // Phone kinds; contact_id points at contacts._id.
        mDatabase.execSQL("CREATE TABLE data (contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 INTEGER)");
        return true;
    }

    public PhoneContacts add(long id, String name, String email, String phone) {
        ContentValues contact = new ContentValues();
        contact.put("_id", id);
        contact.put("display_name", name);
        contact.put("has_phone_number", phone == null ? 0 : 1);
        mDatabase.insert("contacts", null, contact);
        // Email first, then phone; a null one writes no row, so add(2, name, email, null) leaves
        // one data row and has_phone_number 0.
        for (String[] data : new String[][]{{Email.CONTENT_ITEM_TYPE, email}, {Phone.CONTENT_ITEM_TYPE, phone}}) {
            if (data[1] != null) {
                ContentValues row = new ContentValues();
                row.put("contact_id", id);
                row.put("mimetype", data[0]);
                row.put("data1", data[1]);
                row.put("data2", Phone.TYPE_MOBILE);
                mDatabase.insert("data", null, row);
            }
        }
        return this;
    }

    public PhoneContacts photo(long id, byte[] picture) {
        ContentValues photo = new ContentValues();
        photo.put(Contacts.Photo.PHOTO, picture);
        // Matches on _id, so a photo for an id that was never added changes no row.
        mDatabase.update("contacts", photo, "_id = ?", new String[]{String.valueOf(id)});
        return this;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        if (uri.equals(Contacts.CONTENT_URI)) {
            builder.setTables("contacts");
        } else if (uri.equals(Email.CONTENT_URI)) {
            builder.setTables("data");
        } else if (uri.equals(Phone.CONTENT_URI)) {
            builder.setTables("data");
            // Prepends the phone mimetype as the first argument: selection "contact_id = ?" with
            // {"5"} becomes "mimetype = ? AND (contact_id = ?)" with {mimetype, "5"}. A null
            // selectionArgs throws here.
            String[] args = new String[selectionArgs.length + 1];
            args[0] = Phone.CONTENT_ITEM_TYPE;
            System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
            selection = "mimetype = ? AND (" + selection + ")";
            selectionArgs = args;
        } else if (Contacts.Photo.CONTENT_DIRECTORY.equals(uri.getLastPathSegment())) {
            builder.setTables("contacts");
            selection = "_id = ?";
            selectionArgs = new String[]{uri.getPathSegments().get(1)};
        } else {
            return null;
        }
        return builder.query(mDatabase, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
