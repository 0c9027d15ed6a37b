/*
 * Carries a message's Redis key and its callback id.
 */
package com.prirotor.util.jediscalls.msg;

public interface RedisMsg {
    void setCallbackId(int callbackId);

    int getCallbackId();

    void setKey(String key);

    String getKey();
}
