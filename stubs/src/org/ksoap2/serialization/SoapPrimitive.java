/*
 * A small working replacement of ksoap2's SoapPrimitive (ksoap2-android is not served here),
 * written from the app's calls: a reply element that held only text.
 */
package org.ksoap2.serialization;

public class SoapPrimitive {
    private final String value;

    /**
     * Takes only the text; ksoap2's constructor also takes a namespace and a name.
     */
    public SoapPrimitive(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
