/*
 * Lifecycle of one load: begin, clear and recycle it, and query its running, complete, failed,
 * cancelled and resource state.
 */
package app.request;

public interface Request {
    boolean isFailed();
    boolean isEquivalentTo(Request other);
    boolean isResourceSet();
    boolean isCancelled();
    void begin();
    boolean isComplete();
    void clear();
    boolean isRunning();
    void recycle();

}
