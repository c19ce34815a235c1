/*
 * Coordinates two requests as one, where the first decides the outcome and the second runs
 * alongside it. The second may set its image only until the first has set its resource. begin
 * starts the second before the first while the first is incomplete. When the first succeeds, or
 * when any request other than the second fails, the parent hears about the pair, and a second that
 * has not finished is cleared. Status, running, cancel and resource state are read from the first,
 * while failure and completion count either request. setRequests must be called before any Request
 * method, since those methods use both fields without null checks.
 */
package app.request;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

public class ChainedRequestPair implements RequestCoordinator, Request {
    private Request first;
    private Request second;
    private boolean isStarted;
    /**
     * Null when the pair stands alone. Then every permission check passes and no parent resource
     * counts as set.
     */
    @Nullable
    private final RequestCoordinator parent;

    /**
     * Test-only constructor with no parent.
     */
    @VisibleForTesting
    ChainedRequestPair() {
       this(null);
    }

    /**
     * Marks the pair as not started, then clears the second before the first.
     */
    @Override
    public void clear() {
        isStarted = false;
        second.clear();
        first.clear();
    }

    /**
     * A pair matches only another pair, field by field. A null field matches only a null field.
     */
    @Override
    public boolean isEquivalentTo(Request other) {
        if (other instanceof ChainedRequestPair) {
            ChainedRequestPair request = (ChainedRequestPair) other;
            return (first == null ? request.first == null : first.isEquivalentTo(request.first)) && (second == null ? request.second == null : second.isEquivalentTo(request.second));
        }

        return false;
    }

    @Override
    public void onRequestSuccess(Request request) {
        // Only first's success is passed to the parent; second is then cleared if it has not
        // completed.
        if (!request.equals(first)) {
            return;
        }

        if (parent != null) {
            parent.onRequestSuccess(this);
        }

        if (!second.isComplete()) {
            second.clear();
        }
    }

    /**
     * A failure of the second is ignored, so it never fails the pair. Any other request's failure
     * is passed up as the pair's failure.
     */
    @Override
    public void onRequestFailed(Request request) {
        if (request.equals(second)) return;

        if (parent != null) {
            parent.onRequestFailed(this);
        }

        if (!second.isComplete()) {
            second.clear();
        }
    }

    /**
     * While the first is incomplete, the second starts before it unless the second is already
     * running. The first is then started unless it is already running.
     */
    @Override
    public void begin() {
        isStarted = true;
        if (!first.isComplete() && !second.isRunning()) {
            second.begin();
        }
        if (isStarted && !first.isRunning()) {
            first.begin();
        }
    }

    /**
     * Must be called before begin, clear, recycle or any status query.
     */
    public void setRequests(Request first, Request second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public void recycle() {
        first.recycle();
        second.recycle();
    }

    public ChainedRequestPair(@Nullable RequestCoordinator parent) {
        this.parent = parent;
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

    /**
     * A null parent counts as having no resource set.
     */
    private boolean parentIsAnyResourceSet() {
        return parent != null && parent.isAnyResourceSet();
    }

    @Override
    public boolean isAnyResourceSet() {
        return parentIsAnyResourceSet() || isResourceSet();
    }

    @Override
    public boolean canNotifyCleared(Request request) {
        // Only first may notify a clear, and only while neither the parent nor this pair has a
        // resource set.
        return parentCanNotifyCleared() && request.equals(first) && !isAnyResourceSet();
    }

    @Override
    public boolean isFailed() {
        return first.isFailed() || second.isFailed();
    }

    /**
     * Only the first's resource counts, so the second setting its image does not mark the pair as
     * set.
     */
    @Override
    public boolean isResourceSet() {
        return first.isResourceSet();
    }

    @Override
    public boolean isCancelled() {
        return first.isCancelled();
    }

    @Override
    public boolean canSetImage(Request request) {
        // first may always set the image, subject to the parent. second may set it only while
        // first has not set its resource.
        return parentCanSetImage() && (request.equals(first) || !first.isResourceSet());
    }

    @Override
    public boolean isRunning() {
        return first.isRunning();
    }

    /**
     * Status changes are let through only for the first.
     */
    @Override
    public boolean canNotifyStatusChanged(Request request) {
        return parentCanNotifyStatusChanged() && request.equals(first);
    }

    /**
     * The pair is complete as soon as either request completes.
     */
    @Override
    public boolean isComplete() {
        return first.isComplete() || second.isComplete();
    }

}
