/*
 * Reports a long save's progress, taking the item total first and the done count second.
 */
package progress;

/**
 * Told how far a long save has got: done of total items.
 */
public interface ProgressListener {

    void onProgress(int total, int done);
}
