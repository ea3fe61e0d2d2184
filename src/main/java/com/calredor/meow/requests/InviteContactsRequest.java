/*
 * Builds the "inviteContacts" request from a list of chosen address-book contacts. Every email and
 * every phone number becomes a key in its own object, and the key's value is the contact's name.
 */
package com.calredor.meow.requests;

import android.content.Context;

import com.calredor.meow.utils.Debug;
import com.calredor.meow.utils.contacts.Android.Contact;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteContactsRequest extends ApiRequest {
    private static final String service = "inviteContacts";
    private ArrayList<Contact> mContacts;

    public InviteContactsRequest(Context context, ArrayList<Contact> contacts) {
        super(context);
        // The list is copied, so later changes to the caller's list do not alter this request.
        mContacts = new ArrayList<Contact>();
        mContacts.addAll(contacts);
    }

    public InviteContactsRequest(Context context, Contact contact) {
        super(context);
        mContacts = new ArrayList<Contact>();
        mContacts.add(contact);
    }

    @Override
    public String toString() {

        JSONObject request = new JSONObject();

        try {
            request.put("service", service);
            request.put("ssid", ssid);

            JSONObject emails = new JSONObject();
            JSONObject phones = new JSONObject();

            // The addresses are keys, so a duplicate keeps the last name seen. For example, if
            // contacts A and B share one email, it maps to B's name.
            for (Contact contact : mContacts) {
                for (String email : contact.getEmails()) {
                    emails.put(email, contact.getName());
                }
                for (String phone : contact.getPhones()) {
                    phones.put(phone, contact.getName());
                }
            }

            JSONObject data = new JSONObject();
            // Both objects are always sent, even empty, for instance when no contact has a phone
            // number.
            data.put("emails", emails).put("phones", phones);

            request.put("data", data);

        } catch (JSONException e) {
            Debug.log(this, "Wrong request compiling: " + e);
        }
        return request.toString();
    }
}
