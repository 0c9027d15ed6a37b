/*
 * Holds per-connection state for a route client: its id, Netty channel, a registration flag, a
 * counter and the set of keys it currently holds. changeSet compares a newly reported key set
 * against the stored keys and splits the difference into additions and deletions. It only reads
 * keys and never changes them, and getKeys returns the live set itself.
 */
package com.prirotor.server.route.client;

import com.prirotor.util.LogUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

import java.util.HashSet;
import java.util.Set;

public class RouteClientSession {
    private int id;
    private Channel channel;
    private int count = 0;
    private Set<String> keys = new HashSet<>();
    /**
     * Declared volatile so that a value set on one thread is visible to reads on another.
     */
    private volatile boolean reg;

    public RouteClientSession(int id, Channel channel){
        this.id = id;
        this.channel = channel;
    }

    public boolean isReg() {
        return reg;
    }

    public void setReg(boolean reg) {
        this.reg = reg;
    }

    public void send(ByteBuf buf) {
        channel.writeAndFlush(buf);
    }

    /**
     * Returns null when both sets hold the same keys; for example, keys {a,b} and set {b,c} give
     * add {c} and del {a}.
     */
    public ChangeSet changeSet(Set<String> set) {
        ChangeSet changeSet = null;
        for(String s : set) {
            if(!keys.contains(s)) {
            	if (null == changeSet) {
            		changeSet = new ChangeSet();
            	}
                changeSet.add(s);
            }
        }
        for(String s : keys) {
            if(!set.contains(s)){
            	if (null == changeSet) {
            		changeSet = new ChangeSet();
            	}
                changeSet.del(s);
            }
        }
        return changeSet;
    }

    public int getId() {
        return id;
    }

    public Set<String> getKeys() {
        return keys;
    }

    public int counts() {
        return count;
    }

    public void decrement() {
        count--;
    }

    public void increment() {
        count++;
    }
    
    /**
     * Collects the keys to add and the keys to remove; add logs and drops a null key.
     */
    static class ChangeSet {
        private Set<String> delSet = new HashSet<>();
        private Set<String> addSet = new HashSet<>();

        public Set<String> getAddSet() {
            return addSet;
        }

        public Set<String> getDelSet() {
            return delSet;
        }

        public void add(String key) {
            if (null == key){
            	LogUtil.error("change set add null");
            	return;
            }
            addSet.add(key);
        }

        public void del(String key) {
            delSet.add(key);
            if (null == key){
            	LogUtil.error("change set del null");
            	return;
            }
        }
    }
}
