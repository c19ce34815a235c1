/*
 * A small working replacement of ksoap2's HttpResponseException (ksoap2-android is not served
 * here), written from the app's calls: the web service answered with a status other than 2xx.
 */
package org.ksoap2.transport;

import java.io.IOException;

public class HttpResponseException extends IOException {
    private final int statusCode;

    public HttpResponseException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
