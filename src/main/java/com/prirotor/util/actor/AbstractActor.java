package com.prirotor.util.actor;

import com.prirotor.util.log.CoreLogger;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 带邮箱的actor, 消息在所属ActorSystem的线程上按顺序逐条处理
 */
public abstract class AbstractActor implements Actor {
	/** 每次调度最多处理的消息数, 之后让出线程 */
	private static final int BATCH = 100;

	private final Queue<Object[]> mailbox = new ConcurrentLinkedQueue<>();
	private final AtomicBoolean scheduled = new AtomicBoolean(false);
	private volatile ActorSystem system;

	@Override
	public void tell(Object msg, Actor fromActor) {
		mailbox.offer(new Object[] { msg, fromActor });
		schedule();
	}

	/**
	 * 处理一条消息
	 */
	public abstract void onReceived(Object msg, Actor fromActor);

	void setSystem(ActorSystem system) {
		this.system = system;
		schedule();
	}

	private void schedule() {
		if (system == null || mailbox.isEmpty() || !scheduled.compareAndSet(false, true)) {
			return;
		}
		try {
			system.execute(new Runnable() {
				@Override
				public void run() {
					process();
				}
			});
		} catch (RejectedExecutionException e) {
			CoreLogger.error("ActorSystem已关闭, 消息未处理:{}", this);
		}
	}

	private void process() {
		try {
			Object[] envelope;
			for (int i = 0; i < BATCH && (envelope = mailbox.poll()) != null; i++) {
				try {
					onReceived(envelope[0], (Actor) envelope[1]);
				} catch (Exception e) {
					CoreLogger.error("actor处理消息异常", e);
				}
			}
		} finally {
			scheduled.set(false);
			schedule();
		}
	}
}
