package com.prirotor.util.actor.invocation.example;

import com.prirotor.util.actor.invocation.ActorService;

public interface DummyService extends ActorService {
    void helloWorld();
}
