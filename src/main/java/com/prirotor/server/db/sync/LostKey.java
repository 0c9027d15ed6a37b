/*
 * Pairs a key with a round counter that starts at zero. increase returns the new count.
 */
package com.prirotor.server.db.sync;

/**
 * key丢失统计
 */
public class LostKey {

    private String key;
    private int round;

    public LostKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public int getRound() {
        return round;
    }

    public int increase(){
        return ++round;
    }
}
