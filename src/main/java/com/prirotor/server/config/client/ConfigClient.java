/*
 * Holds the client's copy of the config and its version as static state. start reads the server
 * address, then connects; ConfigClientHandler passes accepted responses to updateConfig, which
 * stores them and notifies the registered updaters. The returned future lets a caller block until
 * the first config arrives.
 */
package com.prirotor.server.config.client;

import com.prirotor.bootstrap.BootstrapConfig;
import com.prirotor.server.config.ConfigNet;
import com.prirotor.util.LogUtil;

import io.netty.channel.Channel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ConfigClient {
	/**
	 * Guarded by the class lock shared by addUpdater and updateConfig, so iteration never sees a
	 * concurrent add.
	 */
	private static List<ConfigUpdater> configUpdaters = new ArrayList<ConfigUpdater>();

	private static String ip;
	private static int port;

	private static volatile String configJson;
	private static volatile long version;
	private static Channel channel;

	public static String getConfig() {
		return configJson;
	}

	static long getVersion() {
		return version;
	}

	public static String getIp() {
		return ip;
	}

	public static int getPort() {
		return port;
	}

	private static void setConfig(String configJson) {
		ConfigClient.configJson = configJson;
	}

	private static void setVersion(long version) {
		ConfigClient.version = version;
	}

	public static Future<String> start(BootstrapConfig config) throws Exception {
		// Must be set before connectGame, which reads it back through getIp and getPort; a
		// non-numeric port throws NumberFormatException here.
		ConfigClient.ip = config.getProps().get("configer").getProperty("serverIp");
		ConfigClient.port = Integer.parseInt(config.getProps().get("configer").getProperty("serverPort"));

		ConfigNet.connectGame();
		return new ConfigFuture();
	}
	
	/**
	 * Swaps only if the current channel is identical to oldChannel: (null, ch) registers a first
	 * connection, and (ch, null) clears it only while ch is still registered.
	 */
	public static boolean compareAndSetChannel(Channel oldChannel, Channel newChannel){
		if(oldChannel == ConfigClient.channel){
			ConfigClient.channel = newChannel;
			return true;
		}
		return false;
	}
	
	public static class ConfigFuture implements Future<String> {
		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			return false;
		}

		@Override
		public boolean isCancelled() {
			return false;
		}

		@Override
		public boolean isDone() {
			return ConfigClient.getConfig() != null;
		}

		@Override
		public String get() throws InterruptedException, ExecutionException {
			// Polls once a second until a config is stored; never returns null and never times
			// out.
			while (ConfigClient.getConfig() == null) {
				LogUtil.info("等待配置服配置");
				Thread.sleep(1000);
			}
			return ConfigClient.getConfig();
		}

		@Override
		public String get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
			throw new UnsupportedOperationException();
		}

	}

	public synchronized static void addUpdater(ConfigUpdater update) {
		configUpdaters.add(update);
	}

	public synchronized static void updateConfig(long version, String config) {
		ConfigClient.setVersion(version);
		ConfigClient.setConfig(config);
		// A failing updater is logged and the rest still run; an updater added later is not called
		// with the config already held.
		for (ConfigUpdater updater : configUpdaters) {
			try {
				updater.update(config);
			} catch (Exception e) {
				LogUtil.error("更新配置服配置错误", e);
			}
		}
	}
}
