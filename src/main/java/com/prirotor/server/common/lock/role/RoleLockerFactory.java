/*
 * Holds one shared RoleLocker, an ActorRoleLocker unless replaced via setRoleLocker; getRoleLocker
 * returns the current instance.
 */
package com.prirotor.server.common.lock.role;

@Deprecated
/**
 * actor下使用
 */
public class RoleLockerFactory {
    private static RoleLocker roleLocker = new ActorRoleLocker();

    public static RoleLocker getRoleLocker() {
        return roleLocker;
    }

    public static void setRoleLocker(RoleLocker roleLocker) {
        RoleLockerFactory.roleLocker = roleLocker;
    }
}
