package com.prirotor.util.actor.example;

import com.prirotor.util.actor.AbstractActor;
import com.prirotor.util.actor.Actor;

/**
 * 收到消息就打招呼
 */
public class HelloWorldActor extends AbstractActor {

	@Override
	public void onReceived(Object msg, Actor fromActor) {
		System.out.println("Hello World! 收到消息:" + msg);
	}
}
