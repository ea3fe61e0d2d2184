/*
 * Stand-in for Google Play services' exception: Play services are missing on the device.
 */
package com.google.android.gms.common;

/**
 * Carries no error code, unlike the Play services exception, which has one.
 */
public class GooglePlayServicesNotAvailableException extends Exception {
}
