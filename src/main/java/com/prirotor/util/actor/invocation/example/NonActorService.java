package com.prirotor.util.actor.invocation.example;

public interface NonActorService {
    void init();
}
