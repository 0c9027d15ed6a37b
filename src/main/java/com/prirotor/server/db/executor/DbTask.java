package com.prirotor.server.db.executor;

/**
 * 抽象出DbTask，不一定是数据库操作，有可以是逻辑操作。
 */
public interface DbTask {

	/** 实现逻辑 **/
	public void execute();
}
