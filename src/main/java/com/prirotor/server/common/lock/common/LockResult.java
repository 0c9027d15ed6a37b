/*
 * Outcome reported to lock callbacks: success or failure.
 */
package com.prirotor.server.common.lock.common;

public enum LockResult {
    SUCCESS,
    FAILURE
}
