/*
 * Collects per-role results for one lock request and fires its callback. num counts replies still
 * expected. The first failure, or the last reply, removes the task from LockManager.taskMap, and
 * only the thread that removes it calls call.
 */
package com.prirotor.server.common.lock.common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LockTask {
    private int reqId;
    private LockCallback callback;
    private List<Long> roleIds;
    private Map<Long, LockResult> statusMap;
    private int num;
    private long timestamp;

    LockTask(int reqId, LockCallback callback, List<Long> roleIds, long timestamp) {
        statusMap = new HashMap<>(roleIds.size());
        num = roleIds.size();
        this.roleIds = roleIds;
        this.reqId = reqId;
        this.callback = callback;
        for (long id : roleIds) {
            // Every role starts as FAILURE, so a role that never replies fails isSuccess.
            statusMap.put(id, LockResult.FAILURE);
        }
        this.timestamp = timestamp;
    }

    void call(LockResult result) {
        if (result == LockResult.FAILURE) {
            // All roles in the group are unlocked, including ones never locked.
            LockManager.unlock(roleIds);
        }
        callback.onCalled(result);
    }

    synchronized void receive(LockResult result, long roleId) {
        // Failures also decrement num. For three roles it goes 3, 2, 1, 0, and the reply that
        // reaches 0 ends the task.
        num--;
        if (result == LockResult.FAILURE) {
            LockTask lockTask = LockManager.taskMap.remove(reqId);
            if (lockTask != null) {
                call(LockResult.FAILURE);
            }
        } else {
            statusMap.put(roleId, result);
            if (isTaskFinish()) {
                LockTask lockTask = LockManager.taskMap.remove(reqId);
                if (lockTask != null) {
                    call(isSuccess() ? LockResult.SUCCESS : LockResult.FAILURE);
                }
            }
        }
    }

    long getTimestamp() {
        return timestamp;
    }

    private boolean isSuccess() {
        for (LockResult s : statusMap.values()) {
            if (s != LockResult.SUCCESS) return false;
        }
        return true;
    }

    private boolean isTaskFinish() {
        return num <= 0;
    }
}
