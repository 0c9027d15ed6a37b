/*
 * Locks a group of roles, each on its own main server. lock registers one LockTask plus one
 * LockSubtask per role, each under its own id, and sends a lock request through RouteClient.
 * Replies reach LockRouteCallback, which removes the subtask by id and passes on the result. A
 * single background thread runs every second. It fails tasks older than 6000 ms and drops stale
 * subtasks whose task is gone. Each map removal happens at most once, so every outcome is
 * delivered by whichever thread removes the entry.
 */
package com.prirotor.server.common.lock.common;

import com.prirotor.network.server.packet.Packet;
import com.prirotor.server.route.client.OnlineRouteCallback;
import com.prirotor.server.route.client.RouteClient;
import com.prirotor.util.LogUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class LockManager {
    public static Map<Integer, LockTask> taskMap = new ConcurrentHashMap<>();
    public static Map<Integer, LockSubtask> subtaskMap = new ConcurrentHashMap<>();
    /**
     * Shared counter for task and subtask ids. It starts at 1, so 0 stays free to mark unlock
     * replies until the counter wraps.
     */
    private static AtomicInteger id = new AtomicInteger();

    static {
        ScheduledExecutorService service = Executors.newScheduledThreadPool(1);
        final int REQUEST_TIMEOUT = 6000; //请求超时时间（毫秒）
        service.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                for (Map.Entry<Integer, LockTask> e : taskMap.entrySet()) {
                    LockTask lockTask = e.getValue();
                    if (time - lockTask.getTimestamp() > REQUEST_TIMEOUT) {
                        // The entry is removed before failing the task; a null result means a
                        // reply got there first, so the callback does not run twice.
                        lockTask = taskMap.remove(e.getKey());
                        if (lockTask != null) {
                            lockTask.call(LockResult.FAILURE);
                        }
                    }
                }
                for (Map.Entry<Integer, LockSubtask> e : subtaskMap.entrySet()) {
                    LockSubtask lockSubtask = e.getValue();
                    // A subtask waits while its task is still in taskMap and is dropped only after
                    // the task has finished or timed out.
                    if (time - lockSubtask.getTimestamp() > REQUEST_TIMEOUT && taskMap.get(lockSubtask.getTaskId()) == null) {
                        lockSubtask = subtaskMap.remove(e.getKey());
                        if (lockSubtask != null) {
                            lockSubtask.onCalled(LockResult.FAILURE);
                        }
                    }
                }
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    private static int getId() {
        return id.incrementAndGet();
    }

    /**
     * 锁定一组玩家
     *
     * @param roleIds 玩家id列表，不可为空
     */
    public static void lock(List<Long> roleIds, LockCallback callback) throws Exception {
        if (roleIds == null || roleIds.size() == 0) {
            throw new IllegalArgumentException("玩家id列表不可以为空");
        }
        long currentTime = System.currentTimeMillis();
        int taskId = getId();
        taskMap.put(taskId, new LockTask(taskId, callback, roleIds, currentTime));
        for (long roleId : roleIds) {
            // Once the task has left taskMap (failed or timed out), the remaining roles get no
            // lock request.
            if (!taskMap.containsKey(taskId)) {
                break;// 已失败并解锁, 不再锁定后面的玩家
            }
            int requestId = getId();
            subtaskMap.put(requestId, new LockSubtask(taskId, currentTime, roleId));
            try {
                RouteClient.instance().sendToMain(roleId, new RoleLockRequest(roleId, true), new LockRouteCallback(requestId, roleId));
            } catch (Exception e) {
                LogUtil.error("锁定玩家{}失败", roleId, e);
                // A failed send fails its subtask at once. Null means the reply or the sweep
                // already took it.
                LockSubtask subtask = subtaskMap.remove(requestId);
                if (subtask != null) {
                    subtask.onCalled(LockResult.FAILURE);
                }
            }
        }
    }

    public static void unlock(List<Long> roleList) {
        for (long roleId : roleList) {
            try {
                // Request id 0 matches no subtask, so the reply is only logged on failure.
                RouteClient.instance().sendToMain(roleId, new RoleLockRequest(roleId, false), new LockRouteCallback(0, roleId));
            } catch (Exception e) {
                LogUtil.error("解锁玩家{}失败", roleId, e);
            }
        }
    }

    /**
     * 主服回复的加锁结果交给对应的子任务, 玩家不在线时立即失败
     */
    private static class LockRouteCallback extends OnlineRouteCallback {
        private int requestId;
        private long roleId;

        LockRouteCallback(int requestId, long roleId) {
            this.requestId = requestId;
            this.roleId = roleId;
        }

        @Override
        public void onCalled0(boolean isOnline, boolean result, List<Packet> responseList) {
            // The response list is read only when the role is online and routing succeeded. It
            // must hold exactly one RoleLockRequest reporting success.
            boolean success = isOnline && result && responseList.size() == 1
                    && ((RoleLockRequest) responseList.get(0)).isSuccess();
            LockSubtask subtask = subtaskMap.remove(requestId);
            if (subtask != null) {
                subtask.onCalled(success ? LockResult.SUCCESS : LockResult.FAILURE);
            } else if (!success && requestId == 0) {
                LogUtil.error("解锁玩家{}失败", roleId);
            } else if (!success) {
                LogUtil.error("锁请求{}失败或已超时", requestId);
            }
        }
    }
}
