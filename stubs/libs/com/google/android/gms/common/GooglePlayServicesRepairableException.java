/*
 * Stand-in for Google Play services' exception: Play services need an update by the user.
 */
package com.google.android.gms.common;

/**
 * Carries no status code or intent, unlike the Play services exception.
 */
public class GooglePlayServicesRepairableException extends Exception {
}
