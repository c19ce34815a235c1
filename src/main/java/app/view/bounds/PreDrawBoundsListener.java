package app.view.bounds;

import android.view.View;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;

/**
 * Computes the {@link ViewBounds} of a view before each draw and reports them to a
 * {@link Callback} whenever the view bounds have changed and reporting is not paused.
 */
class PreDrawBoundsListener implements ViewTreeObserver.OnPreDrawListener
{
    /**
     * The client's interface for receiving the bounds.
     */
    interface Callback
    {
        /**
         * Called when newly computed bounds are available.
         *
         * @param bounds An instance of the view bounds.
         */
        void onBoundsReady(@NonNull ViewBounds bounds);
    }

    /**
     * The view reference we are attached to.
     * This reference is used to query for the current bounds of the view.
     */
    private View view;

    /**
     * The place where we keep the computed metrics to avoid memory allocation per frame.
     */
    private final ViewBounds bounds = ViewBounds.create();

    /**
     * Current callback. {@code null} when detached.
     */
    private Callback callback;

    /**
     * A flag indicating that the reporting of the bounds is suspended.
     */
    private boolean paused;

    /**
     * Recomputes the bounds and reports them to the callback if they have changed.
     */
    private void dispatch()
    {
        // While paused, the bounds are not recomputed. On resume they are compared against the
        // last values computed before the pause.
        if (view == null ||
                callback == null ||
                paused ||
                !ViewBounds.compute(bounds, view))
        {
            return;
        }

        callback.onBoundsReady(bounds);
    }

    /**
     * Detaches the listener from the view, clears the computed bounds and drops the references to
     * the view and the callback.
     */
    void detach()
    {
        if (view != null)
        {
            view.getViewTreeObserver().removeOnPreDrawListener(this);
        }

        // An empty viewRect makes the first compute after the next attach count as a change for
        // any sized view.
        bounds.viewRect.setEmpty();
        bounds.contentRect.setEmpty();
        bounds.imageRect.setEmpty();
        view = null;
        callback = null;
        paused = false;
    }

    /**
     * Attaches to the view.
     *
     * @param view     The view to observe.
     * @param callback The callback that receives the bounds.
     */
    void attach(@NonNull View view, @NonNull Callback callback)
    {
        // Both references are set first, because dispatch() returns early while either is null.
        this.view = view;
        this.callback = callback;
        view.getViewTreeObserver().addOnPreDrawListener(this);

        // A view that is not laid out yet gets its first report from the first onPreDraw.
        if (isViewLaidOut())
        {
            dispatch();
        }
    }

    void setPaused(boolean paused)
    {
        // Setting the same value again does nothing. Resuming dispatches at once instead of
        // waiting for the next frame.
        if (this.paused == paused)
        {
            return;
        }

        this.paused = paused;
        dispatch();
    }

    private boolean isViewLaidOut()
    {
        return view.isLaidOut();
    }

    @Override
    public boolean onPreDraw()
    {
        dispatch();
        // Returning true lets the current draw proceed.
        return true;
    }
}
