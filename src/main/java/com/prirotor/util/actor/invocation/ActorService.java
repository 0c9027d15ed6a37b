package com.prirotor.util.actor.invocation;

import com.prirotor.util.actor.invocation.annotation.AsyncInvocation;
import com.prirotor.util.actor.invocation.annotation.DispatchAll;

public interface ActorService {
    @AsyncInvocation
    @DispatchAll
    void printState();
}
