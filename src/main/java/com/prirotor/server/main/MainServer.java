/*
 * Boots the main server by loading the configured Business class by name in the constructor, then
 * in start() initializing executors, core packets and the business before opening the server and
 * GM ports.
 */
package com.prirotor.server.main;

import com.prirotor.bootstrap.AbstractServer;
import com.prirotor.bootstrap.BootstrapConfig;
import com.prirotor.network.server.MainNet;
import com.prirotor.network.server.packet.PacketManager;
import com.prirotor.server.Business;
import com.prirotor.util.ExecuteManager;
import com.prirotor.util.LogUtil;

import java.util.concurrent.atomic.AtomicInteger;

public class MainServer extends AbstractServer {

	private static Business business;
	public static AtomicInteger payload = new AtomicInteger(0);

	public MainServer(BootstrapConfig config) {
		super("mainServer");
		LogUtil.init();
		setConfig(config);
		try {
			super.setStartTimestamp();
			// The class is created through the system class loader with its no-arg constructor,
			// and any failure becomes a RuntimeException naming the configured class.
			MainServer.business = (Business) ClassLoader.getSystemClassLoader()
					.loadClass(config.getBusinessName()).newInstance();
		} catch (Exception e) {
			throw new RuntimeException("找不到业务处理类" + config.getBusinessName());
		}
	}

	@Override
	public void start() throws Exception {
		ExecuteManager.init();
		PacketManager.loadCorePacket();
		business.init();
		MainNet.startup(getConfig().getServerPort());
		MainNet.startupGmSockt(getConfig().getGmPort());
		// Reached only if every earlier step succeeds, since any exception leaves start().
		setOn();
	}

	@Override
	public void stop() {
		business.clear();
	}

	@Override
	public String getName() {
		return "mainServer";
	}
	
	public static Business getBusiness() {
		return business;
	}
}
