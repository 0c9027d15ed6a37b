package com.prirotor.server.proxy.weaknetwork;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * config/proxy/net_proxy.properties: 7600 -> 7200, 延迟100ms
 */
public class NetProxyTest {

    @BeforeClass
    public static void start() throws Exception {
        new NetProxy().start();
    }

    /**
     * 7200上的目标: answer为null时原样回显, 否则回复answer后立即断开
     */
    static ServerSocket startTarget(final byte[] answer) throws Exception {
        final ServerSocket target = new ServerSocket(7200, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try (Socket s = target.accept()) {
                    InputStream in = s.getInputStream();
                    OutputStream out = s.getOutputStream();
                    if (answer != null) {
                        out.write(answer);
                        return;
                    }
                    int b;
                    while ((b = in.read()) >= 0) {
                        out.write(b);
                        out.flush();
                    }
                } catch (Exception e) {
                    // 连接结束
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return target;
    }

    @Test
    public void forwardsBothWaysLate() throws Exception {
        ServerSocket echo = startTarget(null);
        Socket client = new Socket("127.0.0.1", 7600);
        byte[] data = {1, 2, 3, 4};
        long start = System.currentTimeMillis();
        client.getOutputStream().write(data);
        byte[] back = new byte[4];
        new DataInputStream(client.getInputStream()).readFully(back);
        assertArrayEquals(data, back);
        assertTrue(System.currentTimeMillis() - start >= 200);
        client.close();
        echo.close();
    }

    @Test
    public void closeFollowsTheLastData() throws Exception {
        byte[] bye = "BYE".getBytes(StandardCharsets.UTF_8);
        ServerSocket target = startTarget(bye);
        long start = System.currentTimeMillis();
        Socket client = new Socket("127.0.0.1", 7600);
        DataInputStream in = new DataInputStream(client.getInputStream());
        byte[] back = new byte[3];
        in.readFully(back);
        assertArrayEquals(bye, back);
        assertTrue(System.currentTimeMillis() - start >= 100);
        assertEquals(-1, in.read());
        client.close();
        target.close();
    }
}
