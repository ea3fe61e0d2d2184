/*
 * Reads the device contacts provider on a background thread and returns the contacts through a
 * Handler to the thread that owns it. The public getContactsList starts the thread, the private
 * overload runs one query over all contacts plus per-contact phone and email queries, and
 * ContactsHandler carries the finished list back. sendContactInvites hands chosen contacts to an
 * invite request with an ApiHandler callback.
 */
package com.calredor.meow.utils.contacts.Android;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;

import com.calredor.meow.requests.ApiHandler;
import com.calredor.meow.requests.InviteContactsRequest;
import com.calredor.meow.utils.contacts.IContactUser;

import java.util.ArrayList;

public class ContactsUtils {

    /**
     * Returns at once; the provider queries run on a new thread, and the result reaches
     * onContactsObtained through the handler's message queue, not on this thread.
     */
    public static void getContactsList(final ContentResolver resolver, final ContactsHandler handler) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.obtainContacts(getContactsList(resolver));
            }
        }).start();
    }

    /**
     * Runs one query for all contacts, then for each one an email query and, only when
     * HAS_PHONE_NUMBER is above zero, a phone query, so a list of n contacts costs up to 2n+1
     * queries.
     */
    private static ArrayList<IContactUser> getContactsList(ContentResolver resolver) {

        ArrayList<IContactUser> result = new ArrayList<>();

        String[] projection = new String[]{
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.HAS_PHONE_NUMBER
        };

        Cursor contactsCursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, projection, null, null, null);

        if (contactsCursor != null) {
            if (contactsCursor.moveToFirst()) {

                do {
                    Contact contact = new Contact();
                    // Column indexes 0, 1 and 2 follow the order of the projection array above;
                    // reordering that array would break these reads.
                    contact.setId(contactsCursor.getLong(0));
                    // setName may already add the name as an email before the email query adds the
                    // provider's emails, so the same address can appear twice.
                    contact.setName(contactsCursor.getString(1));

                    if (contactsCursor.getInt(2) > 0) {
                        contact.addPhone(getPhoneNumbers(resolver, String.valueOf(contact.getId())));
                    }

                    contact.addEmail(getEmails(resolver, String.valueOf(contact.getId())));

                    // Contacts with neither a phone nor an email are dropped, so the result can be
                    // shorter than the contact count.
                    if (!contact.isUseless()) {
                        result.add(contact);
                    }

                } while (contactsCursor.moveToNext());
            }

            contactsCursor.close();
        }

        return result;
    }


    /**
     * Collects the email addresses of one contact, skipping null and empty values; a null cursor
     * gives an empty list.
     */
    private static ArrayList<String> getEmails(ContentResolver resolver, String contactId) {

        ArrayList<String> result = new ArrayList<>();

        String[] emailProjection = new String[]{
                ContactsContract.CommonDataKinds.Email.DATA
        };

        // The contact id is bound through the "?" argument, while the MIME type is fixed text
        // joined into the selection.
        String emailSelection = "contact_id = ? AND "
                + ContactsContract.Data.MIMETYPE + "='"
                + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'";

        String[] emailSelectionArgs = new String[]{
              contactId
        };

        Cursor emailCursor = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                emailProjection, emailSelection, emailSelectionArgs,  null);

        if (emailCursor != null) {

            if (emailCursor.moveToFirst()) {

                do {
                    String email = emailCursor.getString(0);

                    if (email != null && !email.isEmpty()) {
                        result.add(email);

                    }

                } while (emailCursor.moveToNext());

            }

            emailCursor.close();
        }

        return result;

    }

    /**
     * Collects one contact's numbers with mobile ones first. Each mobile number is inserted at
     * index 0, so among mobiles the last read comes first: rows home A, mobile B, mobile C give
     * [C, B, A]. Null numbers are skipped.
     */
    private static ArrayList<String> getPhoneNumbers(ContentResolver resolver, String contactId) {

        ArrayList<String> result = new ArrayList<>();
        // get phone number
        String[] phoneProjection = new String[]{
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE
        };

        String phoneSelection = "contact_id = ?";

        String[] phoneSelectionArgs = new String[]{
                contactId
        };

        Cursor phoneCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                phoneProjection, phoneSelection, phoneSelectionArgs, null);

        if(phoneCursor != null && phoneCursor.moveToFirst()) {

            do {

                int phoneType = phoneCursor.getInt(1);
                String number = phoneCursor.getString(0);

                // mobile numbers go to the front of the list
                switch (phoneType) {
                    case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                        if (number != null) {
                            result.add(0, number);
                        }
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                    default:
                        if (number != null) {
                            result.add(number);
                        }
                }

            } while (phoneCursor.moveToNext());
        }

        // Closed separately from the loop test so a cursor that is non-null but empty is still
        // closed.
        if (phoneCursor != null) {
            phoneCursor.close();
        }

        return result;
    }


    /**
     * Builds the invite request from the given contacts and runs it, with the handler receiving
     * its response.
     */
    public static void sendContactInvites(Context context, ArrayList<Contact> contacts, ApiHandler handler) {
        InviteContactsRequest request = new InviteContactsRequest(context, contacts);
        request.callback(handler).exec();
    }


    /**
     * obtainContacts is called from the worker thread and posts the list as msg.obj; handleMessage
     * then runs on the thread of this handler's looper and passes the list to onContactsObtained.
     * The cast relies on obtainContacts being the only sender of messages with this obj.
     */
    public static abstract class ContactsHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            ArrayList<IContactUser> contactList = (ArrayList<IContactUser>)msg.obj;
            onContactsObtained(contactList);
        }

        void obtainContacts(ArrayList<IContactUser> contactsList) {
            Message msg = new Message();
            msg.obj = contactsList;
            sendMessage(msg);
        }

        abstract public void onContactsObtained(ArrayList<IContactUser> result);
    }

}
