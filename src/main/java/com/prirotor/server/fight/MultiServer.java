package com.prirotor.server.fight;

import com.prirotor.bootstrap.AbstractServer;
import com.prirotor.bootstrap.BootstrapConfig;
import com.prirotor.network.server.packet.PacketManager;
import com.prirotor.server.Business;
import com.prirotor.server.config.client.ConfigClient;
import com.prirotor.server.route.client.RouteClient;
import com.prirotor.server.route.client.RouteConfigUpdater;
import com.prirotor.util.ExecuteManager;
import com.prirotor.util.LogUtil;

/**
 * 多功能服务器, 以服务器类型命名, 运行配置中的业务, 通过路由与其他服务器通信
 * 路由key取配置的route分区(route.route_client_consumer_keys), 没有时读取路由客户端默认配置
 */
public class MultiServer extends AbstractServer {
	private Business business;
	private BootstrapConfig config;

	public MultiServer(BootstrapConfig config) {
		super(config.getServerType());
		LogUtil.init();
		this.config = config;
		try {
			business = (Business) ClassLoader.getSystemClassLoader().loadClass(config.getBusinessName()).newInstance();
		} catch (Exception e) {
			throw new RuntimeException("找不到业务处理类" + config.getBusinessName());
		}
	}

	@Override
	public void start() throws Exception {
		RouteClient routeClient = RouteClient.instance();
		ConfigClient.addUpdater(new RouteConfigUpdater(routeClient));
		ConfigClient.start(config).get();
		ExecuteManager.init();
		PacketManager.loadCorePacket();
		business.init();
		routeClient.start(config.getProps().get("route"));
		setStartTimestamp();
	}

	@Override
	public void stop() {
		business.clear();
	}
}
