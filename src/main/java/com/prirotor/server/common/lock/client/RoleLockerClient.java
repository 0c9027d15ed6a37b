/*
 * Static facade that hands role id lists to LockManager for locking and unlocking; the callback
 * passed to lock is forwarded unchanged.
 */
package com.prirotor.server.common.lock.client;

import com.prirotor.server.common.lock.common.LockCallback;
import com.prirotor.server.common.lock.common.LockManager;

import java.util.List;

public class RoleLockerClient {


    public static void lock(List<Long> roleList,LockCallback callback) throws Exception{
        LockManager.lock(roleList,callback);

    }

    public static void unlock(List<Long> roleList){
        LockManager.unlock(roleList);
    }
}
