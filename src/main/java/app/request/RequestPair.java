/*
 * Runs two requests one after the other as a single request. begin starts only the first; a
 * successful first starts the second, and the second's success is what the parent hears. Until the
 * first has set its resource, the running, complete, failed and cancelled queries report the
 * first, and after that they report the second. The first may always set images or notify, but the
 * second only after the first has its resource. The pair counts as set only when both are, and
 * either request's failure reaches the parent as the pair's failure.
 */
package app.request;

import androidx.annotation.Nullable;

public final class RequestPair implements RequestCoordinator, Request {
    private Request first;
    private Request second;
    @Nullable
    private final RequestCoordinator parent;

    public RequestPair(@Nullable RequestCoordinator parent) {
        this.parent = parent;
    }

    /**
     * The second is cleared only while it is running.
     */
    @Override
    public void clear() {
        first.clear();
        if (second.isRunning()) {
            second.clear();
        }
    }

    /**
     * Unlike ChainedRequestPair there are no null checks, so both pairs need setRequests called
     * first.
     */
    @Override
    public boolean isEquivalentTo(Request other) {
        if (other instanceof RequestPair) {
            RequestPair request = (RequestPair) other;
            return this.first.isEquivalentTo(request.first) && second.isEquivalentTo(request.second);
        }

        return false;
    }

    /**
     * Success from any request other than the second starts the second, if it is not already
     * running, and stops there. The parent is told only when the second succeeds.
     */
    @Override
    public void onRequestSuccess(Request request) {
        if (!request.equals(second)) {
            if (!second.isRunning()) {
                second.begin();
            }
            return;
        }

        if (parent != null) {
            parent.onRequestSuccess(this);
        }
    }

    /**
     * Does not check which request failed, so either failure fails the pair.
     */
    @Override
    public void onRequestFailed(Request request) {
        if (parent != null) {
            parent.onRequestFailed(this);
        }
    }

    /**
     * Only the first is started here. onRequestSuccess starts the second.
     */
    @Override
    public void begin() {
        if (!first.isRunning()) {
            first.begin();
        }
    }

    public void setRequests(Request first, Request second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public void recycle() {
        first.recycle();
        second.recycle();
    }

    /**
     * The first always counts, and the second counts only once the first's resource is set. For
     * example, while the first is still loading, the second's canSetImage is denied.
     */
    private boolean isRelevantRequest(Request request) {
        return request.equals(first) || (first.isResourceSet() && request.equals(second));
    }

    private boolean parentCanNotifyStatusChanged() {
        return parent == null || parent.canNotifyStatusChanged(this);
    }

    private boolean parentCanNotifyCleared() {
        return parent == null || parent.canNotifyCleared(this);
    }

    private boolean parentCanSetImage() {
        return parent == null || parent.canSetImage(this);
    }

    private boolean parentIsAnyResourceSet() {
        return parent != null && parent.isAnyResourceSet();
    }

    @Override
    public boolean isAnyResourceSet() {
        return parentIsAnyResourceSet() || isResourceSet();
    }

    @Override
    public boolean canNotifyCleared(Request request) {
        return parentCanNotifyCleared() && isRelevantRequest(request);
    }

    @Override
    public boolean isFailed() {
        // The request in play is the first until its resource is set, then the second. isRunning,
        // isCancelled and isComplete pick it the same way.
        Request currentRequest = first.isResourceSet() ? second : first;
        return currentRequest.isFailed();
    }

    @Override
    public boolean isResourceSet() {
        // Set only when both are set, so a set first with a second still loading is not set.
        return first.isResourceSet() && second.isResourceSet();
    }

    @Override
    public boolean isCancelled() {
        Request currentRequest = first.isResourceSet() ? second : first;
        return currentRequest.isCancelled();
    }

    @Override
    public boolean canSetImage(Request request) {
        return parentCanSetImage() && isRelevantRequest(request);
    }

    @Override
    public boolean isRunning() {
        Request currentRequest = first.isResourceSet() ? second : first;
        return currentRequest.isRunning();
    }

    @Override
    public boolean canNotifyStatusChanged(Request request) {
        return parentCanNotifyStatusChanged() && isRelevantRequest(request);
    }

    @Override
    public boolean isComplete() {
        Request currentRequest = first.isResourceSet() ? second : first;
        return currentRequest.isComplete();
    }

}
