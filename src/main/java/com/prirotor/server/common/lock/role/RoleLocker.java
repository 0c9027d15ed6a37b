/*
 * Per-role lock contract; each call reports success as a boolean.
 */
package com.prirotor.server.common.lock.role;

@Deprecated
/**
 * 角色锁
 */
public interface RoleLocker {
    public boolean lock(long roleId);
    public boolean unlock(long roleId);
}
