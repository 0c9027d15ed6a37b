package com.prirotor.util.actor;

/**
 * actor: 只通过消息交互
 */
public interface Actor {
	/**
	 * 发送消息给此actor
	 * @param msg 消息
	 * @param fromActor 发送方
	 */
	public void tell(Object msg, Actor fromActor);
}
