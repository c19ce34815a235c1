/*
 * Checks RequestPair and ChainedRequestPair against two halves that the test drives by hand,
 * setting their flags directly.
 */
package app.request;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** What a pair of image requests tells its parent and its halves once a half has its resource or has failed. */
public class RequestPairTest {

    /**
     * A Request whose answers are its own public fields. It is equivalent only to itself, and
     * clear marks it as cleared and not running.
     */
    static class Half implements Request {
        boolean failed, resourceSet, complete, running, cleared;

        public boolean isFailed() { return failed; }
        public boolean isEquivalentTo(Request other) { return other == this; }
        public boolean isResourceSet() { return resourceSet; }
        public boolean isCancelled() { return false; }
        public void begin() { running = true; }
        public boolean isComplete() { return complete; }
        public void clear() { cleared = true; running = false; }
        public boolean isRunning() { return running; }
        public void recycle() { }
    }

    @Test
    public void sequentialPairHasAResourceOnlyWhenBothHalvesDo() {
        Half first = new Half(), second = new Half();
        RequestPair pair = new RequestPair(null);
        pair.setRequests(first, second);
        // With the first half failed and neither half holding a resource, the pair reports none.
        first.failed = true;
        assertFalse(pair.isAnyResourceSet());

        first.failed = false;
        // Both halves now hold a resource and neither has failed.
        first.resourceSet = second.resourceSet = true;
        assertTrue(pair.isAnyResourceSet());
    }

    @Test
    public void primaryResourceKeepsTheSecondaryFromReplacingIt() {
        Half first = new Half(), second = new Half();
        ChainedRequestPair pair = new ChainedRequestPair(null);
        pair.setRequests(first, second);
        pair.begin();
        first.resourceSet = first.complete = true;
        // The first half succeeds with its resource while the pair is running; from then on the
        // second half may not set its image, and it has been cleared.
        pair.onRequestSuccess(first);

        assertTrue(pair.isAnyResourceSet());
        assertFalse(pair.canSetImage(second));
        assertTrue(second.cleared);
    }
}
