/*
 * Shared id, name and photo view that lets device and Facebook contacts share one list.
 */
package com.calredor.meow.utils.contacts;

public interface IContactUser {

    Long getId();

    String getName();

    String getPhoto();
}
