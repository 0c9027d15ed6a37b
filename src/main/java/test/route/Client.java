/*
 * Load-test client that floods route requests and prints periodic results. It registers the test
 * packet type and starts the config client, then the route client. After that, one scheduled task
 * sends REQUESTS packets per run to the "server" key, and a second task calls ResultManager.stat
 * once a second.
 */
package test.route;

import com.prirotor.bootstrap.BootstrapConfig;
import com.prirotor.network.server.packet.PacketManager;
import com.prirotor.server.config.client.ConfigClient;
import com.prirotor.server.route.client.RouteClient;
import com.prirotor.util.log.CoreLogger;

import java.util.Properties;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Client {

	public static int REQUESTS;

	public static void main(String[] args) throws Exception {
		// args[0] is required and must parse as an int, or startup throws before anything else
		// runs.
		REQUESTS = Integer.parseInt(args[0]);
		CoreLogger.init("routeclienttest");

		PacketManager.loadCorePacket();

		PacketManager.register(TestPacket.class);

		Properties properties = new Properties();
		properties.setProperty("route_client_consumer_keys", "client");
		properties.setProperty("route_client_producer_keys", "server");

		// get() blocks until the config client has started, so the route client only starts after
		// it.
		ConfigClient.start(new BootstrapConfig("routetest")).get();
		RouteClient.instance().start(properties);

		ScheduledExecutorService service = new ScheduledThreadPoolExecutor(10);
		// The fixed delay counts from the end of each run, so runs never overlap.
		service.scheduleWithFixedDelay(new Runnable() {

			@Override
			public void run() {
				// One packet instance is reused for every send within a single run.
				TestPacket testPacket = new TestPacket();
				testPacket.setServerKey("server");
				for (int i = 0; i < REQUESTS; i++) {
					try {
						// Each send gets its own callback, so its latency is timed from that send.
						RouteClient.instance().send(testPacket, new TestCallback());
					} catch (Exception e) {
						// A failed send is printed and the loop goes on with the next request.
						e.printStackTrace();
					}
				}
			}
		}, 0, 1, TimeUnit.MILLISECONDS);

		service.scheduleWithFixedDelay(new Runnable() {

			@Override
			public void run() {
				try {
					ResultManager.stat();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}, 1, 1, TimeUnit.SECONDS);
	}
}
