/*
 * Holds per-channel state for a router server: a Netty Channel, a registration flag, a set of
 * string keys, and input and output Stat counters. Each Stat keeps lifetime totals of calls and
 * summed sizes, plus per-period figures that clear() resets. toString prints the keys ahead of
 * Object's identity text.
 */
package com.prirotor.server.route.server;

import io.netty.channel.Channel;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class RouterSession {
    /**
     * Volatile, so a flag set by one thread is seen by threads reading isRegistered().
     */
    private volatile boolean isRegistered;
    private Channel channel;
    /**
     * getKeySet hands out this set itself, so callers add and remove keys on it directly.
     */
    private Set<String> keySet;
    private Stat inputStat;
    private Stat outputStat;

    public RouterSession(Channel channel) {
        this.channel = channel;
        keySet = new HashSet<String>();
        inputStat = new Stat();
        outputStat = new Stat();
    }

    public boolean isRegistered() {
        return isRegistered;
    }

    public void setRegistered(boolean isRegistered) {
        this.isRegistered = isRegistered;
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public Stat getInputStat() {
        return inputStat;
    }

    public Stat getOutputStat() {
        return outputStat;
    }

    public Set<String> getKeySet() {
        return keySet;
    }

    @Override
    public String toString() {
        // Keys a and b give "session(a b):" followed by Object's class@hash text; an empty set
        // gives "session():".
        StringBuilder s = new StringBuilder("session(");
        Iterator<String> iterator = keySet.iterator();
        while (iterator.hasNext()) {
            String n = iterator.next();
            s.append(n);
            if (iterator.hasNext()) {
                s.append(" ");
            }
        }
        s.append("):");
        s.append(super.toString());
        return s.toString();
    }

    class Stat {
        private volatile int totalNum;
        private volatile int totalSize;
        private volatile int perNum;
        private volatile int perSize;

        /**
         * Calling add(100) twice gives totalNum 2 and totalSize 200, with the same per-period
         * values until clear().
         */
        public void add(int size) {
            totalNum++;
            totalSize += size;
            perNum++;
            perSize += size;
        }

        /**
         * Only the per-period fields reset; totalNum and totalSize keep accumulating.
         */
        public void clear() {
            perNum = 0;
            perSize = 0;
        }

        public int getPerNum() {
            return perNum;
        }

        public int getPerSize() {
            return perSize;
        }

        public int getTotalNum() {
            return totalNum;
        }

        public int getTotalSize() {
            return totalSize;
        }

    }
}
