package com.prirotor.util.actor.example;

import com.prirotor.util.actor.AbstractActor;
import com.prirotor.util.actor.Actor;

public class TestActor3 extends AbstractActor {
	public static volatile long c = 0L;

	public TestActor3() {
	}

	@Override
	public void onReceived(Object msg, Actor fromActor) {
		c++;
		tell(msg, fromActor);
	}
}
