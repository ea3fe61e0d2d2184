/*
 * Models one address-book contact with an id, a display name, a photo and growing lists of phone
 * numbers and emails, filled through setters and the add methods. ContactsUtils builds these and
 * keeps a contact only when isUseless is false.
 */
package com.calredor.meow.utils.contacts.Android;

import com.calredor.meow.utils.Utils;
import com.calredor.meow.utils.contacts.IContactUser;

import java.util.ArrayList;
import java.util.Iterator;

public class Contact implements IContactUser {

    private Long id;
    private String name;
    private String photo;
    private ArrayList<String> phones = new ArrayList<>();
    private ArrayList<String> emails = new ArrayList<>();

    public void setId(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setName(String name) {
        if (Utils.isValidEmail(name)) {

            this.addEmail(name);

        }

        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getPhoto() {
        return this.photo;
    }

    public void addPhone(String phoneNumber) {
        this.phones.add(phoneNumber);
    }

    public void addPhone(ArrayList<String> phoneNumbers) {
        this.phones.addAll(phoneNumbers);
    }

    public void addEmail(String email) {
        this.emails.add(email);
    }

    public void addEmail(ArrayList<String> email) {
        this.emails.addAll(email);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append(id).append("#").append(name);
        for (String email : emails) {
            builder.append("#").append(email);
        }

        for (String phone : phones) {
            builder.append("#").append(phone);
        }

        return builder.toString();
    }

    /**
     * True only when both lists are empty; a name or photo alone does not count.
     */
    public boolean isUseless() {
        return phones.isEmpty() && emails.isEmpty();
    }

    public ArrayList<String> getEmails() {
        return emails;
    }

    public ArrayList<String> getPhones() {
        return phones;
    }

    @Override
    public boolean equals(Object o) {
        // Equality rests on the id alone, so two Contact objects with the same id are equal
        // whatever their names or numbers.
        return o instanceof Contact && ((Contact)o).getId().equals(this.getId());

    }
}
