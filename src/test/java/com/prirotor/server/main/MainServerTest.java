package com.prirotor.server.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prirotor.bootstrap.BootstrapConfig;
import com.prirotor.bootstrap.ServerManager;
import com.prirotor.network.server.packet.Packet;
import com.prirotor.network.server.packet.PacketManager;
import com.prirotor.network.server.packet.TextPacket;
import com.prirotor.network.server.session.GameSession;
import com.prirotor.network.server.session.SessionManager;
import com.prirotor.server.Business;
import com.prirotor.server.route.client.RouteClientTest;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class MainServerTest {

    /** 收到的包放入队列, 并把连接绑定为角色7 */
    public static class RecordingBusiness implements Business {
        static BlockingQueue<Packet> packets = new LinkedBlockingQueue<>();

        @Override
        public void init() {
        }

        @Override
        public void clear() {
        }

        @Override
        public void dispatch(Packet p) {
            SessionManager.put(7L, new GameSession(SessionManager.getChannelSet().iterator().next()));
            packets.add(p);
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        Files.write(Paths.get("target/main-test.properties"), ("server.name=main1\nserver.port=7210\nserver.gmPort=7211\n"
                + "server.business=" + RecordingBusiness.class.getName() + "\n").getBytes(StandardCharsets.UTF_8));
        MainServer server = new MainServer(new BootstrapConfig("../target/main-test"));
        ServerManager.setServer(server);
        server.start();
    }

    @Test
    public void clientFrameIsDispatchedAndRoleGetsPackets() throws Exception {
        Socket socket = new Socket("127.0.0.1", 7210);
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        byte[] text = "hi".getBytes(StandardCharsets.UTF_8);
        out.writeInt(2 + 2 + text.length);
        out.writeShort(37);
        out.writeShort(text.length);
        out.write(text);
        out.flush();
        assertTrue(RecordingBusiness.packets.poll(3, TimeUnit.SECONDS) instanceof TextPacket);

        PacketManager.send(8L, new TextPacket("nobody"));
        PacketManager.send(7L, new TextPacket("back"));
        DataInputStream in = new DataInputStream(socket.getInputStream());
        assertEquals(2 + 2 + 4, in.readInt());
        assertEquals(37, in.readShort());
        assertEquals(4, in.readShort());
        byte[] body = new byte[4];
        in.readFully(body);
        assertEquals("back", new String(body, StandardCharsets.UTF_8));
        socket.close();
    }

    @Test
    public void oversizedFrameClosesTheConnection() throws Exception {
        RouteClientTest.assertOversizedFrameCloses(7210);
    }

    static String console(Socket socket, String line) throws Exception {
        OutputStream out = socket.getOutputStream();
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        try {
            String read;
            while ((read = in.readLine()) != null) {
                sb.append(read).append('\n');
            }
            sb.append("<closed>");
        } catch (SocketTimeoutException e) {
            // 一次回答读完
        }
        return sb.toString();
    }

    @Test
    public void consoleCommands() throws Exception {
        Socket socket = new Socket("127.0.0.1", 7211);
        socket.setSoTimeout(500);
        String info = console(socket, "@info");
        assertTrue(info.startsWith("KEY"));
        assertTrue(info.contains("server.name") && info.contains("mainServer") && info.contains("threads"));

        String grep = console(socket, "@info | @grep threads");
        assertTrue(grep.contains("threads"));
        assertFalse(grep.contains("server.name"));

        String loop = console(socket, "@loop 2 @info");
        assertEquals(2, loop.split("server.name", -1).length - 1);

        String error = console(socket, "@nosuch x");
        assertTrue(error.startsWith("ERROR INFO"));
        assertTrue(error.contains("未知命令: @nosuch x"));

        assertEquals("", console(socket, ""));
        assertEquals("<closed>", console(socket, "@quit"));
    }
}
