package com.prirotor.server.common.lock.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prirotor.bootstrap.BootstrapConfig;
import com.prirotor.network.server.packet.PacketManager;
import com.prirotor.server.common.lock.role.RoleLocker;
import com.prirotor.server.common.lock.role.RoleLockerFactory;
import com.prirotor.server.config.client.ConfigClient;
import com.prirotor.server.config.server.ConfigServerTest;
import com.prirotor.server.main.actor.ActorServer;
import com.prirotor.server.route.client.RouteClient;
import com.prirotor.server.route.server.Router;
import com.prirotor.util.actor.ActorSystem;
import com.prirotor.util.actor.example.HelloWorldActor;
import com.prirotor.util.jediscalls.RedisClientUtil;
import com.prirotor.util.jediscalls.func.ServerIdManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 角色90101在线且有actor, 90102不在线, 90103在线但没有actor; 都在主服1
 */
public class LockManagerTest {

    static class Result implements LockCallback {
        CompletableFuture<LockResult> result = new CompletableFuture<>();

        @Override
        public void onCalled(LockResult r) {
            result.complete(r);
        }
    }

    static Properties keys(String consumer, String producer) {
        Properties p = new Properties();
        p.setProperty("route_client_consumer_keys", consumer);
        p.setProperty("route_client_producer_keys", producer);
        return p;
    }

    @BeforeClass
    public static void start() throws Exception {
        ConfigServerTest.startConfigServer("{\"routeList\":[{\"id\":1,\"ip\":\"127.0.0.1\",\"port\":7100}],\"mainList\":[{\"id\":1}]}");
        new Router().start();
        PacketManager.loadCorePacket();
        RedisClientUtil.init();
        ServerIdManager.setServerId(90101L, "lock-test-1", 1);
        ServerIdManager.delServerId(90102L);
        ServerIdManager.setServerId(90103L, "lock-test-3", 1);
        ActorSystem system = new ActorSystem();
        system.addActor(90101L, new HelloWorldActor());
        ActorServer.setActorSystem(system);

        ConfigClient.start(new BootstrapConfig("routetest")).get();
        new RouteClient().start(keys("main1", ""));
        RouteClient.instance().start(keys("common", "main1"));
    }

    @Test
    public void onlineRoleWithActorIsLocked() throws Exception {
        Result r = new Result();
        long start = System.currentTimeMillis();
        LockManager.lock(Collections.singletonList(90101L), r);
        assertEquals(LockResult.SUCCESS, r.result.get(3, TimeUnit.SECONDS));
        assertTrue(System.currentTimeMillis() - start < 3000);
    }

    @Test
    public void offlineRoleFailsAtOnce() throws Exception {
        Result r = new Result();
        LockManager.lock(Arrays.asList(90101L, 90102L), r);
        assertEquals(LockResult.FAILURE, r.result.get(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void roleWithoutActorFails() throws Exception {
        Result r = new Result();
        LockManager.lock(Collections.singletonList(90103L), r);
        assertEquals(LockResult.FAILURE, r.result.get(3, TimeUnit.SECONDS));
    }

    @Test
    public void unlockReachesTheLocker() throws Exception {
        final LinkedBlockingQueue<Long> unlocked = new LinkedBlockingQueue<>();
        final RoleLocker actorLocker = RoleLockerFactory.getRoleLocker();
        RoleLockerFactory.setRoleLocker(new RoleLocker() {
            @Override
            public boolean lock(long roleId) {
                return actorLocker.lock(roleId);
            }

            @Override
            public boolean unlock(long roleId) {
                unlocked.add(roleId);
                return actorLocker.unlock(roleId);
            }
        });
        try {
            LockManager.unlock(Collections.singletonList(90101L));
            assertEquals(Long.valueOf(90101L), unlocked.poll(3, TimeUnit.SECONDS));
        } finally {
            RoleLockerFactory.setRoleLocker(actorLocker);
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void emptyRoleListIsRefused() throws Exception {
        LockManager.lock(Collections.<Long>emptyList(), new Result());
    }
}
