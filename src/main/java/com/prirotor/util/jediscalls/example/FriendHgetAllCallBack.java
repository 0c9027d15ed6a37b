/*
 * Example RedisCallback subclass whose success and failure hooks are both empty, so results and
 * failures are dropped.
 */
package com.prirotor.util.jediscalls.example;

import com.prirotor.util.callback.CallbackResult;
import com.prirotor.util.jediscalls.RedisCallback;

public class FriendHgetAllCallBack extends RedisCallback {
    @Override
    protected void onCalled0(Object response) {

    }

    @Override
    protected void onFailed(CallbackResult failResult) {

    }
}
