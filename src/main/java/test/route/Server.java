/*
 * Minimal route server for the load test. It registers the same packet type and starts the config
 * client and route client in the same order as the client. It has no producer key, so it only
 * answers requests.
 */
package test.route;

import com.prirotor.bootstrap.BootstrapConfig;
import com.prirotor.network.server.packet.PacketManager;
import com.prirotor.server.config.client.ConfigClient;
import com.prirotor.server.route.client.RouteClient;
import com.prirotor.util.log.CoreLogger;

import java.util.Properties;

public class Server {

	public static void main(String[] args) throws Exception {
		CoreLogger.init("routeservertest");

		PacketManager.loadCorePacket();

		PacketManager.register(TestPacket.class);

		Properties properties = new Properties();
		// Consuming "server" makes this process receive the packets the client addresses to that
		// key.
		properties.setProperty("route_client_consumer_keys", "server");
		ConfigClient.start(new BootstrapConfig("routetest")).get();
		RouteClient.instance().start(properties);

		System.out.println("服务启动成功");
	}
}
