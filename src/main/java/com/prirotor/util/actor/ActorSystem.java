package com.prirotor.util.actor;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * actor容器, 提供处理消息的线程
 */
public class ActorSystem {
	private final ConcurrentMap<Long, Actor> actors = new ConcurrentHashMap<>();
	private final ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

	public void addActor(long id, Actor actor) {
		actors.put(id, actor);
		if (actor instanceof AbstractActor) {
			((AbstractActor) actor).setSystem(this);
		}
	}

	public Actor getActor(long id) {
		return actors.get(id);
	}

	void execute(Runnable task) {
		executor.execute(task);
	}

	/**
	 * 立即停止, 未处理的消息不再处理
	 */
	public void shutdownNow() {
		executor.shutdownNow();
	}
}
