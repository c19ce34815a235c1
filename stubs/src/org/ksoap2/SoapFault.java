/*
 * A small working replacement of ksoap2's SoapFault (ksoap2-android is not served here), written
 * from the app's calls: the SOAP Fault a reply's body held, thrown by getResponse().
 */
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {

    public SoapFault(String faultcode, String faultstring) {
        // ksoap2's getMessage() gives faultstring alone; this message puts faultcode first.
        super(faultcode + ": " + faultstring);
    }
}
