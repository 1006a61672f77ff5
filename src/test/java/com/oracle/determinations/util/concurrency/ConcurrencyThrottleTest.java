/*
 * Tests that ConcurrencyThrottle refuses acquisitions once a limit is reached, that a lowered
 * limit takes effect only as held permits are released, and that an interrupted acquire leaves the
 * throttle usable; DynamicSemaphore is checked for resizing.
 */
package com.oracle.determinations.util.concurrency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ConcurrencyThrottleTest {

    @Test
    void requestsBeyondTheCapAreRefusedAndLoweringTakesEffectAsPermitsReturn() throws InterruptedException {
        ConcurrencyThrottle throttle = new ConcurrencyThrottle(2, 2);
        assertTrue(throttle.acquirePermit());
        assertTrue(throttle.acquirePermit());
        // The third acquire returns false at once instead of blocking while two permits are held.
        assertFalse(throttle.acquirePermit());

        throttle.setMaximumPermitsRequested(1);
        throttle.releasePermit();
        // two held before, one released: still at the new cap of one
        assertFalse(throttle.acquirePermit());
        throttle.releasePermit();
        // After both releases nothing is held, which is under the cap of one.
        assertTrue(throttle.acquirePermit());

        DynamicSemaphore s = new DynamicSemaphore(1, true);
        s.setPermits(3);
        assertEquals(3, s.availablePermits());
    }

    @Test
    void aCallerInterruptedWhileWaitingGivesItsRequestBack() throws InterruptedException {
        // The throttle starts with nothing it can grant, so an acquire would wait; interrupting
        // the thread first makes that wait throw at once.
        ConcurrencyThrottle throttle = new ConcurrencyThrottle(0, 1);
        Thread.currentThread().interrupt();
        assertThrows(InterruptedException.class, throttle::acquirePermit);

        throttle.setMaximumPermitsGranted(1);
        // Success here shows the interrupted call gave its request back; otherwise the request
        // limit of one would already be used up.
        assertTrue(throttle.acquirePermit());
    }
}
