/*
 * Tracks route-server connections by route id and, for each target key, which connection is
 * currently used. start launches a one-second timer that connects to each configured route server
 * that has no session and resends the registration frame to each unregistered session. getSession
 * reuses a key's current choice; otherwise it picks, among the sessions serving the key, the one
 * with the lowest usage count, breaking ties at random. updateKeys and removeSession drop stale
 * choices under the same monitor as that pick.
 */
package com.prirotor.server.route.client;

import com.prirotor.server.route.RouteNet;
import com.prirotor.server.route.RouteUtil;
import com.prirotor.util.LogUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class RouteClientSessionManager {

    /**
     * Static, so all managers share these event loops; both are passed to RouteNet.connect.
     */
    private static EventLoopGroup ioGroup = new NioEventLoopGroup();
    private static EventLoopGroup packetGroup = new NioEventLoopGroup();
    private ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();

    /**
     * Maps each key to the session currently chosen for it; removed entries are filled again on
     * demand by findSession.
     */
    private ConcurrentMap<String, RouteClientSession> currents = new ConcurrentHashMap<>();
    /**
     * Maps each route id to its live session; a route id absent here makes the timer connect
     * again.
     */
    private ConcurrentMap<Integer, RouteClientSession> sessions = new ConcurrentHashMap<>();

    ConcurrentMap<Integer, RouteClientSession> getSessions() {
        return sessions;
    }

    void start(RouteClient client) {
        // Runs at once and then every second on one thread. Exceptions are caught because an
        // uncaught one would stop all later runs of a fixed-rate task.
        scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    for (RouteConfig config : client.getRouterConfigs().values()) {
                        if (!sessions.containsKey(config.getId())) {
                            RouteNet.connect(ioGroup, packetGroup, config.getId(), config.getIp(), config.getPort(), client);
                        }
                    }
                    for (RouteClientSession session : sessions.values()) {
                        if (!session.isReg()) {
                            LogUtil.info("连接请求注册路由服{}", session.getId());
                            session.send(getRegBuf(client));
                        }
                    }
                } catch (Exception e) {
                    LogUtil.error("路由定时任务异常", e);
                }
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    /**
     * Builds a new frame each call: [int length][PKT_REG_REQ][int count][each consumer key]. The
     * length excludes its own four bytes, so 30 readable bytes give 26.
     */
    private ByteBuf getRegBuf(RouteClient client) {
        List<String> regKey = client.getConsumerKeys();

        ByteBuf buffer = Unpooled.buffer();
        buffer.writeInt(-1);
        buffer.writeByte(RouteUtil.PKT_REG_REQ);
        buffer.writeInt(regKey.size());
        for (String s : regKey) {
            RouteUtil.writeString(buffer, s);
        }

        int size = buffer.readableBytes() - 4;
        // Saving the end position means writing the length at index 0 does not cut the frame
        // short.
        buffer.markWriterIndex();
        buffer.writerIndex(0).writeInt(size);
        buffer.resetWriterIndex();
        return buffer;
    }

    /**
     * Reads without a lock first; findSession checks again under the lock, so concurrent misses
     * for one key settle on a single session.
     */
    RouteClientSession getSession(String key) {
        RouteClientSession session = currents.get(key);
        if (session == null) {
            session = findSession(key);
        }
        return session;
    }

    public void addSession(int id, RouteClientSession session) {
        sessions.put(id, session);
    }

    /**
     * A session's count drops only for removed keys it was current for, so the count tracks how
     * many keys it is current for. Added keys are not made current here; findSession does that
     * when a key is first needed.
     */
    void updateKeys(RouteClientSession session, RouteClientSession.ChangeSet changeSet) {
        synchronized (this) {
            for (String key : changeSet.getDelSet()) {
                if (currents.remove(key, session)) {
                    session.decrement();
                }
            }
            session.getKeys().removeAll(changeSet.getDelSet());
            session.getKeys().addAll(changeSet.getAddSet());
        }
    }

    /**
     * The two-argument removes leave alone a newer session with the same id and any key already
     * assigned to another session.
     */
    void removeSession(RouteClientSession session) {
        synchronized (this) {
            sessions.remove(session.getId(), session);
            for (String key : session.getKeys()) {
                if (currents.remove(key, session)) {
                    LogUtil.info("发送消息到{}服务的路由{}断开连接", key, session.getId());
                }
            }
        }
    }

    /**
     * Example: sessions A (count 2), B and C (count 0) all serve the key. The first tree entry
     * holds B and C, one is picked at random, its count becomes 1, and it becomes current. Returns
     * null when no session serves the key.
     */
    private RouteClientSession findSession(String key) {
        if (sessions.size() == 0) {
            return null;
        }

        TreeMap<Integer, List<RouteClientSession>> treeMap = new TreeMap<>();
        synchronized (this) {
            RouteClientSession session = currents.get(key);
            if (session != null) {
                return session;
            }
            for (RouteClientSession s : sessions.values()) {
                if (s.getKeys().contains(key)) {
                    List<RouteClientSession> l = treeMap.get(s.counts());
                    if (null == l) {
                        l = new ArrayList<>();
                        treeMap.put(s.counts(), l);
                    }
                    l.add(s);
                }
            }
            if (treeMap.size() == 0) {
                return null;
            }
            // pick among the least used sessions serving this key
            List<RouteClientSession> lessUse = treeMap.firstEntry().getValue();
            session = lessUse.get(lessUse.size() == 1 ? 0 : new Random().nextInt(lessUse.size()));
            session.increment();
            currents.put(key, session);
            LogUtil.info("使用路由{}发送消息到{}服务", session.getId(), key);
            return session;
        }
    }
}
