/*
 * Holds one process-wide ActorSystem in a static field, which stays null until setActorSystem is
 * called.
 */
package com.prirotor.server.main.actor;

import com.prirotor.util.actor.ActorSystem;

public class ActorServer {
	private static ActorSystem actorSystem;

	public static ActorSystem getActorSystem() {
		return actorSystem;
	}

	public static void setActorSystem(ActorSystem actorSystem) {
		ActorServer.actorSystem = actorSystem;
	}
}
