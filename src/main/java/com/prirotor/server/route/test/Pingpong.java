/*
 * Load test that starts args[0] route clients, each with its own consumer key "s" followed by its
 * index, and keeps one request of args[1] bytes in flight per client. Each callback counts a
 * success and immediately sends the same request again, so every client loops on its own. A
 * scheduler prints and resets the shared counter every ten seconds, giving completed round trips
 * per interval. The Test packet is registered, and the config client start is awaited with get(),
 * before any route client starts.
 */
package com.prirotor.server.route.test;

import com.prirotor.bootstrap.BootstrapConfig;
import com.prirotor.network.server.buffer.NewByteBuffer;
import com.prirotor.network.server.packet.Packet;
import com.prirotor.network.server.packet.PacketManager;
import com.prirotor.server.config.client.ConfigClient;
import com.prirotor.server.route.client.RouteCallback;
import com.prirotor.server.route.client.RouteClient;
import com.prirotor.server.route.client.RouteRequest;
import com.prirotor.util.log.CoreLogger;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class Pingpong {

    /**
     * Completed round trips since the last report, shared by every client's callbacks and the
     * reporting thread, so it is atomic.
     */
    static AtomicInteger count = new AtomicInteger();

    public static void main(String[] args) throws Exception {
        CoreLogger.init("routetest");
        PacketManager.loadCorePacket();
        PacketManager.register(Test.class);
        ConfigClient.start(new BootstrapConfig("routetest")).get();
        List<RouteClient> clients = new LinkedList<>();
        for (int i = 0; i < Integer.parseInt(args[0]); ++i) {
            Properties properties = new Properties();
            properties.setProperty("route_client_consumer_keys", "s" + i);
            RouteClient routeClient = new RouteClient();
            routeClient.start(properties);
            clients.add(routeClient);
        }
        for (RouteClient client : clients) {
            Test test = new Test(new byte[Integer.parseInt(args[1])]);
            // Targets the client's own first consumer key, for example "s0" for the first client.
            test.setServerKey(client.getConsumerKeys().get(0));
            client.send(test, new Callback(client, test));
        }
        Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // The printed number is the count of successful callbacks over the last ten-second
                // interval.
                System.out.println(count.get());
                count.set(0);
            }
        }, 10, 10, TimeUnit.SECONDS);
    }

    static class Callback extends RouteCallback {

        private RouteClient client;

        private Test test;

        public Callback(RouteClient client, Test test) {
            this.client = client;
            this.test = test;
        }

        @Override
        public void onCalled(boolean result, List<Packet> responseList) {
            try {
                if (result) {
                    count.incrementAndGet();
                } else {
                    System.out.println("回调超时");
                }
                // Resends whether the call succeeded or timed out, so a timeout never stops that
                // client's loop; each send gets a fresh Callback carrying the same client and
                // request.
                client.send(test, new Callback(client, test));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static class Test extends RouteRequest {

        private byte[] d;

        public Test() {
        }

        public Test(byte[] d) {
            this.d = d;
        }

        @Override
        public String defaultServerKey() {
            return "";
        }

        @Override
        public void readFromBuffer0(NewByteBuffer buffer) {
            // Reads a long length prefix narrowed to int, then that many raw bytes, mirroring
            // writeToBuffer0; a 1024-byte payload travels as the long 1024 followed by 1024 bytes.
            d = new byte[(int) buffer.readLong()];
            buffer.getBuff().readBytes(d);
        }

        @Override
        public void writeToBuffer0(NewByteBuffer buffer) {
            buffer.writeLong(d.length);
            buffer.getBuff().writeBytes(d);
        }

        @Override
        public short getType() {
            return 30864;
        }

        @Override
        public byte[] toByteArray() throws IOException {
            return new byte[0];
        }

        @Override
        public void execPacket() {
            this.response();
        }
    }
}
