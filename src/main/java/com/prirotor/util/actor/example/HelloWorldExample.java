package com.prirotor.util.actor.example;

import com.prirotor.util.actor.ActorSystem;
import com.prirotor.util.log.CoreLogger;

import java.util.concurrent.TimeUnit;

public class HelloWorldExample {

	public static void main(String[] args) throws InterruptedException {
		CoreLogger.init("actorexanmle");
		ActorSystem system = new ActorSystem();
		HelloWorldActor hwActor = new HelloWorldActor();
		system.addActor(1L, hwActor);
		hwActor.tell(new Object(), hwActor);
		TimeUnit.SECONDS.sleep(4);
		system.shutdownNow();
	}
}
