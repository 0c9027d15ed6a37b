package com.prirotor.server.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prirotor.bootstrap.BootstrapConfig;
import com.prirotor.server.config.server.ConfigServerTest;
import com.prirotor.server.connector.runnable.stat.StatSubmitTask;

import io.netty.util.NettyRuntime;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ConnectorTest {
    static final int LOOPS = NettyRuntime.availableProcessors() * 2;

    /** 只接受连接的后端, 记录连接数 */
    static AtomicInteger backend(int port) throws Exception {
        final ServerSocket server = new ServerSocket(port, 50, java.net.InetAddress.getByName("127.0.0.1"));
        final AtomicInteger accepted = new AtomicInteger();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        server.accept();
                        accepted.incrementAndGet();
                    }
                } catch (Exception e) {
                    // 测试结束
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return accepted;
    }

    static void waitFor(AtomicInteger count, int expected) throws Exception {
        for (int i = 0; i < 50 && count.get() < expected; i++) {
            Thread.sleep(100);
        }
        assertEquals(expected, count.get());
    }

    static BackendAddress address(int serverId) {
        for (BackendAddress address : Connector.backendConfig) {
            if (address.getServerId() == serverId) {
                return address;
            }
        }
        return null;
    }

    @Test
    public void connectsEveryLoopToEveryBackend() throws Exception {
        File file = ConfigServerTest.startConfigServer("{\"routeList\":[],\"mainList\":[{\"id\":1,\"ip\":\"127.0.0.1\",\"port\":7251}]}");
        AtomicInteger first = backend(7251);
        Files.write(Paths.get("target/connector-test.properties"),
                "server.gmPort=7411\nconfiger.serverIp=127.0.0.1\nconfiger.serverPort=7000\n".getBytes(StandardCharsets.UTF_8));
        new Connector(new BootstrapConfig("../target/connector-test")).start();
        waitFor(first, LOOPS);

        // backend 2 is added while down, backend 1 is removed from the file
        Files.write(file.toPath(), "{\"routeList\":[],\"mainList\":[{\"id\":2,\"ip\":\"127.0.0.1\",\"port\":7252}]}"
                .getBytes(StandardCharsets.UTF_8));
        assertEquals(200, ((HttpURLConnection) new URL("http://127.0.0.1:7001/").openConnection()).getResponseCode());
        for (int i = 0; i < 30 && Connector.currentStat.get().getConnectFails() < LOOPS; i++) {
            Thread.sleep(100);
        }
        assertTrue(Connector.currentStat.get().getConnectFails() >= LOOPS);
        AtomicInteger second = backend(7252);
        waitFor(second, LOOPS);
        assertEquals(2, Connector.backendConfig.size());
        assertEquals(LOOPS, address(1).getChannels().size());
        assertEquals(LOOPS, address(2).getChannels().size());

        new StatSubmitTask().run();
        assertEquals(2 * LOOPS, Connector.accumulatedStat.get().getConnects());
        assertEquals(0, Connector.currentStat.get().getConnects());

        Socket console = new Socket("127.0.0.1", 7411);
        console.getOutputStream().write("@conn\n".getBytes(StandardCharsets.UTF_8));
        BufferedReader in = new BufferedReader(new InputStreamReader(console.getInputStream(), StandardCharsets.UTF_8));
        in.readLine();
        in.readLine();
        String rows = in.readLine() + "\n" + in.readLine();
        assertTrue(rows.contains("main1(127.0.0.1:7251)") && rows.contains("main2(127.0.0.1:7252)"));
        assertTrue(rows.contains(LOOPS + " loops"));
        console.close();
    }
}
