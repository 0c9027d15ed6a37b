package com.prirotor.server.common.lock.common;

import com.prirotor.network.server.buffer.NewByteBuffer;
import com.prirotor.server.common.lock.role.RoleLocker;
import com.prirotor.server.common.lock.role.RoleLockerFactory;
import com.prirotor.server.route.client.RouteRequest;

/**
 * 发往角色所在主服的加锁/解锁请求, 主服用同一个包回复结果
 */
public class RoleLockRequest extends RouteRequest {
    private long roleId;
    private boolean lock;
    private boolean success;

    public RoleLockRequest() {
    }

    public RoleLockRequest(long roleId, boolean lock) {
        this.roleId = roleId;
        this.lock = lock;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String defaultServerKey() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeToBuffer0(NewByteBuffer buffer) {
        buffer.writeLong(roleId);
        buffer.writeBoolean(lock);
        buffer.writeBoolean(success);
    }

    @Override
    public void readFromBuffer0(NewByteBuffer buffer) {
        roleId = buffer.readLong();
        lock = buffer.readBoolean();
        success = buffer.readBoolean();
    }

    @Override
    public short getType() {
        return 0x7F02;
    }

    @Override
    public void execPacket() {
        RoleLocker locker = RoleLockerFactory.getRoleLocker();
        RoleLockRequest reply = new RoleLockRequest(roleId, lock);
        reply.success = lock ? locker.lock(roleId) : locker.unlock(roleId);
        response(reply);
    }
}
