package com.prirotor.server.common.lock.role;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prirotor.server.main.actor.ActorServer;
import com.prirotor.util.actor.ActorSystem;
import com.prirotor.util.actor.example.HelloWorldActor;

import org.junit.Test;

public class ActorRoleLockerTest {

    @Test
    public void locksOnlyRolesWithAnActor() {
        ActorSystem system = new ActorSystem();
        system.addActor(1L, new HelloWorldActor());
        ActorServer.setActorSystem(system);
        RoleLocker locker = RoleLockerFactory.getRoleLocker();
        assertTrue(locker.lock(1L));
        assertTrue(locker.unlock(1L));
        assertFalse(locker.lock(2L));
        system.shutdownNow();
    }
}
