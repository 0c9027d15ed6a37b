/*
 * One role's part of a lock task, holding task id, timestamp and role id.
 */
package com.prirotor.server.common.lock.common;

public class LockSubtask {
    private int taskId;
    private long timestamp;
    private long roleId;

    public LockSubtask(int taskId, long timestamp, long roleId) {
        this.taskId = taskId;
        this.timestamp = timestamp;
        this.roleId = roleId;
    }

    public int getTaskId() {
        return taskId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void onCalled(LockResult result) {
        // Delivers the result to the owning task; if no task is registered under the id, it is
        // dropped.
        LockTask task = LockManager.taskMap.get(taskId);
        if (task != null) {
            task.receive(result, roleId);
        }
    }
}
