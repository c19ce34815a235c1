/*
 * Callback that hands back one boxed Boolean sync outcome, possibly null.
 */
package com.pelnerel.accident.softobiz.utilities;

public interface AsyncCallback {
    void getFirebaseResult(Boolean isSyncSuccessful);
}
