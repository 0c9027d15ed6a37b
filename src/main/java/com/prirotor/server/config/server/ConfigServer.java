/*
 * Serves one config file to clients. start loads the file with a fresh version before binding the
 * binary and HTTP ports, so handlers find a config to send. loadServerConfig can be called again
 * to reload; each load gets a strictly higher version, which clients compare to decide whether to
 * fetch.
 */
package com.prirotor.server.config.server;

import com.prirotor.bootstrap.AbstractServer;
import com.prirotor.bootstrap.BootstrapConfig;
import com.prirotor.server.config.ConfigNet;
import com.prirotor.util.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class ConfigServer extends AbstractServer{
	private BootstrapConfig config;
	private volatile ServerConfig serverConfig;
	
	
	public ConfigServer(BootstrapConfig config) {
		super("configer");
		this.config = config;
	}

	public ServerConfig getServerConfig() {
		return serverConfig;
	}

	@Override
	public void start() throws Exception {
		LogUtil.init();
		loadServerConfig();
		
		ConfigNet.bindGame(this, config.getServerIp(), config.getServerPort());
		ConfigNet.bindGm(this, config.getServerIp(), config.getGmPort());
		LogUtil.info("Config server start");
	}


	@Override
	public void stop() {
	}
	
	/**
	 * Current time in milliseconds, or previous+1 if the clock has not passed it: previous 1000 at
	 * time 1000 yields 1001.
	 */
	private long createVersion(){
		if(serverConfig == null){
			return System.currentTimeMillis();
		}
		long currentTime = System.currentTimeMillis();
		if(serverConfig.getVersion() >= currentTime){
			return serverConfig.getVersion() + 1;
		}
		return currentTime;
	}

	private String readFile() throws IOException {
		String jsonpath = ServerConfig.CONFIG_PATH;
		File file = new File(jsonpath);

		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));

			String line = null;
			while ((line = br.readLine()) != null) {
				// Lines are joined without separators, so line breaks in the file are dropped.
				sb.append(line);
			}
		} finally {
			if (br != null) {
				br.close();
			}
		}
		return sb.toString();
	}
	
	/**
	 * Synchronized so two reloads cannot derive the same version; if reading fails, the previous
	 * config stays in place.
	 */
	public synchronized void loadServerConfig() throws IOException {
		serverConfig = new ServerConfig(readFile(), createVersion());
	}

	public static class ServerConfig {
		public static String CONFIG_PATH = "./config/config/server.json";
		private long version;
		private String content;

		public ServerConfig(String content, long version) {
			this.content = content;
			this.version = version;
		}

		public String getContent() {
			return content;
		}

		public long getVersion() {
			return version;
		}
	}
}
