package com.prirotor.server.proxy.weaknetwork;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * config/proxy/net_proxy.properties: 7600 -> 7200, 延迟100ms
 */
public class NetProxyTest {

    @Test
    public void forwardsBothWaysLate() throws Exception {
        final ServerSocket echo = new ServerSocket(7200, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try (Socket s = echo.accept()) {
                    InputStream in = s.getInputStream();
                    OutputStream out = s.getOutputStream();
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
        new NetProxy().start();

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
}
