/*
 * Runs a request-latency benchmark for RouteClient over every combination of the comma-separated
 * loop, number, packet and conn values read from config/client.properties, queuing one Round per
 * combination. After setup, execute takes the next Round, grows the shared client set to that
 * round's connection count, and fires its requests. Each Callback reports elapsed milliseconds to
 * the Round in the volatile current field; when every request of the final loop has answered, the
 * average is printed and execute runs the next Round. Rounds therefore run strictly one after
 * another, and the process exits once the queue is empty.
 */
package com.prirotor.server.route.test;

import com.prirotor.bootstrap.BootstrapConfig;
import com.prirotor.network.server.buffer.NewByteBuffer;
import com.prirotor.network.server.packet.PacketManager;
import com.prirotor.server.config.client.ConfigClient;
import com.prirotor.server.route.client.RouteCallback;
import com.prirotor.server.route.client.RouteClient;
import com.prirotor.server.route.client.RouteRequest;
import com.prirotor.util.log.CoreLogger;

import io.netty.util.internal.ConcurrentSet;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

class ConfigLoop {

    /**
     * The round whose requests are in flight; callback threads and Packet decoding read it, so it
     * must be set before sending.
     */
    static volatile Round current;

    static BlockingQueue<Round> queue = new LinkedBlockingQueue<>();

    static ExecutorService executor = Executors.newFixedThreadPool(1024);

    /**
     * Clients accumulate across rounds and are never removed, so a later round with a smaller conn
     * reuses existing clients.
     */
    static Set<RouteClient> set = new ConcurrentSet<>();

    public static void main(String[] args) throws Exception {
        loadConfig();
        CoreLogger.init("routtest");
        PacketManager.loadCorePacket();
        PacketManager.register(Packet.class);
        ConfigClient.start(new BootstrapConfig("routetest")).get();
        execute();
    }

    static void loadConfig() throws IOException {
        Properties c = new Properties();
        try (FileInputStream in = new FileInputStream("config/client.properties")) {
            c.load(in);
        }
        // A missing key makes getProperty return null and split throw; a non-numeric entry fails
        // in transfer.
        int[] loop = transfer(c.getProperty("loop").split(","));
        int[] number = transfer(c.getProperty("number").split(","));
        int[] packet = transfer(c.getProperty("packet").split(","));
        int[] conn = transfer(c.getProperty("conn").split(","));

        // Cartesian product in nested order, e.g. loop=1,2 and conn=4,8 with single number and
        // packet values gives four Rounds, varying conn fastest.
        for (int t1 : loop) for (int t2 : number) for (int t3 : packet) for (int t4 : conn)
            queue.add(new Round(t1, t2, t3, t4));
    }


    /**
     * Only adds clients up to conn and blocks until each new one has started; any start failure
     * ends the process.
     */
    static void createConn(int conn) throws InterruptedException {
        int t = conn - set.size();
        if (t > 0) {
            CountDownLatch cdl = new CountDownLatch(t);
            for (int i = 0; i < t; i++) {
                // Continues numbering after the existing clients, e.g. 2 existing and conn 5 gives
                // t=3 and ids 2, 3, 4, i.e. keys s2, s3, s4.
                final int id = i + conn - t;
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Properties properties = new Properties();
                            properties.setProperty("route_client_consumer_keys", "s" + id);
                            RouteClient routeClient = new RouteClient();
                            routeClient.start(properties);
                            set.add(routeClient);
                            cdl.countDown();
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            System.exit(1);
                        }
                    }
                });
            }
            cdl.await();
        }
    }


    /**
     * Called from main and again from addTime on a callback thread once a round finishes.
     */
    static void execute() throws Exception {
        if (queue.size() > 0) {
            current = queue.poll();
            createConn(current.conn);
            current.send();
        } else {
            System.out.println("success");
            System.exit(0);
        }
    }

    static int[] transfer(String[] s) {
        int[] temp = new int[s.length];
        for (int i = 0; i < s.length; i++) {
            temp[i] = Integer.parseInt(s[i].trim());
        }
        return temp;
    }

    static class Round {
        private int loop;

        private int number;

        private int packet;

        private int conn;

        private AtomicLong total = new AtomicLong();

        private AtomicInteger currentNum = new AtomicInteger();

        private AtomicInteger currentLoop = new AtomicInteger();

        Round(int loop, int number, int packet, int conn) {
            this.loop = loop;
            this.number = number;
            this.packet = packet;
            this.conn = conn;
            // Rounds number down to a multiple of conn so each client sends the same count, e.g.
            // number 1000, conn 3 becomes 999, 333 per client.
            int n = number % conn;
            if (n > 0) {
                this.number = number - n;
            }
        }

        /**
         * Sums latencies across all loops of the round, so the printed figure is total / loop /
         * number in integer milliseconds, e.g. 4000 ms over 2 loops of 100 requests gives 20.
         */
        void addTime(long time) throws Exception {
            total.addAndGet(time);
            if (currentNum.incrementAndGet() == number) {
                if (currentLoop.incrementAndGet() == loop) {
                    System.err.println("数量" + number + "连接数" + conn + "大小" + packet + "耗時" + total.get() / loop / number);
                    ConfigLoop.execute();
                } else {
                    // Reset before resending so the next loop's responses count from zero again.
                    currentNum.set(0);
                    send();
                }
            }
        }

        void send() throws Exception {
            int n = 0;
            // Stops after conn clients, since the set may hold more from earlier rounds.
            int packets = number / conn;
            for (RouteClient client : set) {
                if (n++ == conn) {
                    break;
                }
                Packet p = new Packet(packet);
                // Addresses each request to the sending client's own first consumer key; one
                // Packet instance is reused for that client's requests, each with its own start
                // time.
                p.setServerKey(client.getConsumerKeys().get(0));
                for (int t = 0; t < packets; t++) {
                    client.send(p, new Callback(System.currentTimeMillis()));
                }
            }
        }
    }

    public static class Packet extends RouteRequest {

        private byte[] b;

        public Packet() {
        }

        public Packet(int length) {
            this.b = new byte[length];
        }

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
            // Incoming payload length is taken from the current round, so decoding depends on
            // current matching the sender's packet size.
            b = new byte[current.packet];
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

    static class Callback extends RouteCallback {

        private long begin;

        public Callback(long begin) {
            this.begin = begin;
        }

        @Override
        public void onCalled(boolean result, List<com.prirotor.network.server.packet.Packet> responseList) {
            try {
                if (result) {
                    long t = System.currentTimeMillis() - begin;
                    current.addTime(t);
                } else {
                    // Timed-out requests are not passed to addTime and so are not counted toward
                    // the round.
                    System.err.println("请求超时");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
