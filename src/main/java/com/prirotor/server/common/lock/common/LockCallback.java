/*
 * Receives the outcome of a lock request as a LockResult.
 */
package com.prirotor.server.common.lock.common;

public interface LockCallback {
    void onCalled(LockResult result);
}
