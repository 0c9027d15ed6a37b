package com.prirotor.util.actor;

public interface DeadMessageHandler {
	// 处理DEAD MESSAGE
	public void handle(Object msg, Actor toActor); 
}
