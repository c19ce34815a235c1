/*
 * Checks a child request consults before setting its image or notifying, plus callbacks for the
 * child's success and failure.
 */
package app.request;

public interface RequestCoordinator {
    boolean canSetImage(Request request);

    boolean canNotifyStatusChanged(Request request);

    boolean canNotifyCleared(Request request);

    boolean isAnyResourceSet();

    void onRequestSuccess(Request request);

    void onRequestFailed(Request request);

}
