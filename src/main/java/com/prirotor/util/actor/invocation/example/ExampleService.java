package com.prirotor.util.actor.invocation.example;

import com.prirotor.util.actor.invocation.ActorService;
import com.prirotor.util.actor.invocation.annotation.AsyncInvocation;
import com.prirotor.util.actor.invocation.annotation.DispatchAll;

import java.util.List;

public interface ExampleService extends ActorService, NonActorService {
    @DispatchAll
    void print();

    @AsyncInvocation
    @DispatchAll
    void print(String text);

    void print(String text, String arg2);

    @DispatchAll
    List<String> print(List<String> arg);
}
