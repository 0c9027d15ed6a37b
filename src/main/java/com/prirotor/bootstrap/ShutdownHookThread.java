package com.prirotor.bootstrap;

import com.prirotor.util.log.CoreLogger;

/**
 * JVM关闭时停止服务器
 */
public class ShutdownHookThread extends Thread {
	private Server server;

	public ShutdownHookThread(Server server) {
		this.server = server;
	}

	@Override
	public void run() {
		CoreLogger.info("服务器[{}]正在关闭...", server.getName());
		server.stop();
		server.setOff();
	}
}
