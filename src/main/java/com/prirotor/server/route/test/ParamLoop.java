/*
 * Repeatedly measures RouteClient round-trip latency using three command-line arguments: total
 * requests per batch, payload size in bytes, and client count. It starts the clients concurrently,
 * then send spreads one batch evenly over them. Each TestCallback records elapsed milliseconds
 * into a running total and into eleven 10 ms buckets; when the batch's last response arrives,
 * print shows the average and histogram and calls send again, so batches repeat without end. All
 * counters are shared statics updated from callback threads.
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

import io.netty.util.internal.ConcurrentSet;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ParamLoop {

    public static AtomicInteger total = new AtomicInteger();

    public static AtomicInteger n = new AtomicInteger();

    /**
     * Buckets 0–9 cover 10 ms each and bucket 10 holds everything from 100 ms up; send fills them
     * before each batch.
     */
    public static AtomicInteger[] list = new AtomicInteger[11];

    public static ConcurrentSet<RouteClient> routeClients = new ConcurrentSet();

    public static volatile int number;
    public static volatile int size;

    public static ExecutorService service = Executors.newFixedThreadPool(1024);

    public static void main(String[] args) throws Exception {
        number = Integer.parseInt(args[0]);
        size = Integer.parseInt(args[1]);
        int clientNums = Integer.parseInt(args[2]);
        // Rounds number down to a multiple of the client count, e.g. 1000 requests over 3 clients
        // becomes 999.
        if (number % clientNums != 0) {
            number -= (number % clientNums);
        }
        CoreLogger.init("routetest");
        PacketManager.loadCorePacket();
        PacketManager.register(TestPacket.class);
        ConfigClient.start(new BootstrapConfig("routetest")).get();
        int t = 0;
        CountDownLatch countDownLatch = new CountDownLatch(clientNums);
        while (t < clientNums) {
            // Each client gets consumer key s0, s1, … up to clientNums-1; a start failure prints
            // the message and exits.
            final int id = t++;
            service.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Properties properties = new Properties();
                        properties.setProperty("route_client_consumer_keys", "s" + id);
                        RouteClient routeClient = new RouteClient();
                        routeClient.start(properties);
                        routeClients.add(routeClient);
                        countDownLatch.countDown();
                    } catch (Exception t) {
                        System.out.println(t.getMessage());
                        System.exit(1);
                    }
                }
            });
        }
        countDownLatch.await();
        send();
        service.shutdown();
    }

    public static void addTime(int time) throws Exception {
        // Maps latency to a bucket, e.g. 37 ms goes to bucket 3 and 250 ms is capped into bucket
        // 10.
        int index = time / 10;
        if (index > 10) index = 10;
        list[index].incrementAndGet();
        total.addAndGet(time);
        // Only the response that completes the batch triggers print, which starts the next batch.
        if (n.incrementAndGet() == number) {
            print();
        }
    }

    public static void print() throws Exception {
        System.out.println("平均耗时" + (total.get() / number));
        for (int i = 0; i < 11; i++) {
            if (i < 10) {
                System.out.println("耗时" + i * 10 + "-" + (i + 1) * 10 + "ms的请求数：" + list[i]);
            } else {
                System.out.println("耗时" + i * 10 + "ms以上的请求数：" + list[i]);
            }
        }
        System.out.println();
        send();
    }

    /**
     * Resets the count, total and buckets before sending so each batch's figures start from zero.
     */
    public static void send() throws Exception {
        n.set(0);
        total.set(0);
        int t = 0;
        while (t < 11) {
            list[t++] = new AtomicInteger();
        }
        // Per-client request count, e.g. 1000 requests over 4 clients gives 250 each.
        int loop = number / routeClients.size();
        for (RouteClient client : routeClients) {
            TestPacket testPacket = new TestPacket();
            testPacket.setServerKey(client.getConsumerKeys().get(0));
            t = 0;
            while (t++ < loop) {
                client.send(testPacket, new TestCallback(System.currentTimeMillis()));
            }
        }
    }

    public static class TestPacket extends RouteRequest {

        /**
         * Payload length comes from the static size read in main, and readFromBuffer0 uses the
         * same value, so sender and receiver must share it.
         */
        private byte[] b = new byte[size];

        @Override
        public String defaultServerKey() {
            return null;
        }

        @Override
        public void writeToBuffer0(NewByteBuffer buffer) {
            buffer.writeBytes(b);
        }

        @Override
        public void readFromBuffer0(NewByteBuffer buffer) {
            b = new byte[size];
            buffer.getBuff().readBytes(b);
        }

        @Override
        public short getType() {
            return 1;
        }

        @Override
        public void execPacket() {
            this.response();
        }
    }

    static class TestCallback extends RouteCallback {

        private long begin;

        public TestCallback(long begin) {
            this.begin = begin;
        }

        @Override
        public void onCalled(boolean result, List<Packet> responseList) {
            try {
                if (result) {
                    int t = (int) (System.currentTimeMillis() - begin);
                    addTime(t);
                } else {
                    System.out.println("timeout request");
                    // Timeouts are still recorded with their elapsed time so the batch count can
                    // reach number.
                    addTime((int) (System.currentTimeMillis() - begin));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
