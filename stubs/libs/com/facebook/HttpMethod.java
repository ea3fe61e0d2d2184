/*
 * Stand-in for the Facebook SDK's HttpMethod, a social service.
 */
package com.facebook;

public enum HttpMethod {
    /**
     * No DELETE here, unlike the SDK's enum.
     */
    GET, POST
}
