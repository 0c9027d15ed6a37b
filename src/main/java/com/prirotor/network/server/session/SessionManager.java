/*
 * Keeps process-wide registries of game sessions keyed by Long id and of Netty channels in static
 * concurrent collections shared by every caller; each method forwards to the map.
 */
package com.prirotor.network.server.session;

import io.netty.channel.Channel;
import io.netty.util.internal.ConcurrentSet;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class SessionManager {
    private static ConcurrentMap<Long, GameSession> sessionMap = new ConcurrentHashMap<>();
    private static ConcurrentSet<Channel> channelSet = new ConcurrentSet<>();

    public static ConcurrentMap<Long, GameSession> getSessionMap() {
        return sessionMap;
    }

    /**
     * Returns the session already stored for the key, or null when this one was stored.
     */
    public static GameSession putIfAbsent(Long key, GameSession session) {
        return sessionMap.putIfAbsent(key, session);
    }

    /**
     * Removes only while the key still maps to this very session, so a newer session under the
     * same key survives.
     */
    public static boolean remove(Long key, GameSession session) {
        return sessionMap.remove(key, session);
    }

    public static GameSession put(Long key, GameSession session) {
        return sessionMap.put(key, session);
    }

    public static GameSession remove(Long key) {
        return sessionMap.remove(key);
    }

    public static void removeAll() {
        sessionMap.clear();
    }

    public static ConcurrentSet<Channel> getChannelSet() {
        return channelSet;
    }

    public static void setChannelSet(ConcurrentSet<Channel> channelSet) {
        SessionManager.channelSet = channelSet;
    }
}
