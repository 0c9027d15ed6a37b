/*
 * Route client load test that registers packet R, starts logging, the config client and the route
 * client, using args[0] as consumer keys. When args[0] is "s", a scheduled task sends bursts of R
 * requests, each with a new C callback. C prints each successful round trip in milliseconds.
 */
package test;

import com.prirotor.bootstrap.BootstrapConfig;
import com.prirotor.network.server.buffer.NewByteBuffer;
import com.prirotor.network.server.packet.Packet;
import com.prirotor.network.server.packet.PacketManager;
import com.prirotor.server.config.client.ConfigClient;
import com.prirotor.server.route.client.RouteCallback;
import com.prirotor.server.route.client.RouteClient;
import com.prirotor.server.route.client.RouteRequest;
import com.prirotor.util.log.CoreLogger;

import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class RouteTest {

	public static int cost_time;

	public static void main(String[] args) throws Exception {
		Properties properties = new Properties();
		properties.setProperty("route_client_consumer_keys", args[0]);
		initAndStart(args, properties);

		if (args[0].equals("s")) {
			Executors.newScheduledThreadPool(1).scheduleAtFixedRate(new Runnable() {
				int i = 0;
				@Override
				public void run() {
					try {
						i++;
						// The task runs every 1000 microseconds. For the first 99,999 runs only
						// every tenth run sends, giving 30 requests per 10 ms; after that it sends
						// 30 on every run.
						if(i<100000 && i % 10 !=0){
							return;
						}
						for (int t = 0; t < 30; t++) {
							RouteClient.instance().send(new R(), new C());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 0, 1000, TimeUnit.MICROSECONDS);
		}
	}

	public static void initAndStart(String[] args, Properties properties) throws Exception {
		if (args.length > 1) {
			cost_time = Integer.parseInt(args[1]);
		}
		PacketManager.loadCorePacket();
		PacketManager.register(R.class);

		CoreLogger.init("routetest");

		// get() blocks until the config client has started, before the route client starts.
		ConfigClient.start(new BootstrapConfig("routetest")).get();
		RouteClient.instance().start(properties);
	}

	public static class R extends RouteRequest {

		@Override
		public String defaultServerKey() {
			return "r";
		}

		@Override
		public void writeToBuffer0(NewByteBuffer buffer) {
			// Length 256, then 256 zero bytes; readFromBuffer0 consumes the same layout.
			buffer.writeInt(256);
			buffer.writeBytes(new byte[256]);
		}

		@Override
		public void readFromBuffer0(NewByteBuffer buffer) {
			buffer.readInt();
			buffer.getBuff().readBytes(new byte[256]);
		}

		@Override
		public short getType() {
			return 27015;
		}

		@Override
		public void execPacket() {
			response(Collections.EMPTY_LIST);
		}

	}

	public static class C extends RouteCallback {
		/**
		 * Set when the callback is built, just before send.
		 */
		private long time = System.nanoTime();

		@Override
		public void onCalled(boolean result, List<Packet> responseList) {
			if (result) {
				long t= System.nanoTime() - time;
				// 20,000,000 ns is 20 ms; slower calls go to stderr.
				if (t > 20 * 1000 * 1000) {
					System.err.println("耗时" + t / 1000000.0);
				}else
					System.out.println("耗时" + t / 1000000.0);
			}
		}
	}
}
