package com.prirotor.server.route.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.prirotor.bootstrap.BootstrapConfig;
import com.prirotor.network.server.buffer.NewByteBuffer;
import com.prirotor.network.server.packet.Packet;
import com.prirotor.network.server.packet.PacketManager;
import com.prirotor.server.config.client.ConfigClient;
import com.prirotor.server.config.server.ConfigServerTest;
import com.prirotor.server.route.RouteUtil;
import com.prirotor.server.route.server.Router;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.DataOutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 配置服 + 路由服 + 多个路由客户端, 全部在本机回环地址上
 */
public class RouteClientTest {

    static RouteClient a;

    /** 由接收方执行, answer为true时回复, 回复中带上接收方的key */
    public static class Echo extends RouteRequest {
        boolean answer;
        String text;

        public Echo() {
        }

        Echo(String key, boolean answer) {
            super(key);
            this.answer = answer;
        }

        @Override
        public String defaultServerKey() {
            return null;
        }

        @Override
        public void writeToBuffer0(NewByteBuffer buffer) {
            buffer.writeBoolean(answer);
            buffer.writeString(text);
        }

        @Override
        public void readFromBuffer0(NewByteBuffer buffer) {
            answer = buffer.readBoolean();
            text = buffer.readString();
        }

        @Override
        public short getType() {
            return 0x4001;
        }

        @Override
        public void execPacket() {
            if (answer) {
                Echo reply = new Echo();
                reply.text = "answered";
                response(reply);
            }
        }
    }

    static class Result extends RouteCallback {
        CompletableFuture<List<Packet>> future = new CompletableFuture<>();
        volatile boolean result;

        @Override
        public void onCalled(boolean result, List<Packet> responseList) {
            this.result = result;
            future.complete(responseList);
        }

        List<Packet> await(long seconds) throws Exception {
            return future.get(seconds, TimeUnit.SECONDS);
        }
    }

    static RouteClient client(String consumer, String producer) throws Exception {
        Properties p = new Properties();
        p.setProperty("route_client_consumer_keys", consumer);
        p.setProperty("route_client_producer_keys", producer);
        RouteClient client = new RouteClient();
        client.start(p);
        return client;
    }

    @BeforeClass
    public static void startServers() throws Exception {
        ConfigServerTest.startConfigServer("{\"routeList\":[{\"id\":1,\"ip\":\"127.0.0.1\",\"port\":7100}],"
                + "\"mainList\":[{\"id\":1},{\"id\":2}]}");
        new Router().start();
        PacketManager.loadCorePacket();
        PacketManager.register(Echo.class);
        ConfigClient.start(new BootstrapConfig("routetest")).get();
        client("b", "");
        client("main1", "");
        client("main2", "");
        a = client("a", "b,main1,main2");
    }

    @Test
    public void requestRunsAtOwnerAndAnswers() throws Exception {
        Result callback = new Result();
        a.send(new Echo("b", true), callback);
        List<Packet> answers = callback.await(3);
        assertTrue(callback.result);
        assertEquals("answered", ((Echo) answers.get(0)).text);
    }

    @Test
    public void unknownKeyFailsAtOnce() throws Exception {
        Result callback = new Result();
        a.send(new Echo("nobody", true), callback);
        callback.await(1);
        assertFalse(callback.result);
    }

    @Test
    public void broadcastCollectsEveryMainServer() throws Exception {
        Result callback = new Result();
        a.broadcast(new Echo(null, true), callback);
        assertEquals(2, callback.await(3).size());
        assertTrue(callback.result);
    }

    @Test
    public void sendListAnswersOnce() throws Exception {
        Result callback = new Result();
        a.send(Arrays.<RouteRequest>asList(new Echo("b", true), new Echo("main1", true)), callback);
        assertEquals(2, callback.await(3).size());
        assertTrue(callback.result);
    }

    @Test
    public void unansweredRequestTimesOut() throws Exception {
        Result callback = new Result();
        long start = System.currentTimeMillis();
        a.send(new Echo("b", false), callback);
        callback.await(8);
        assertFalse(callback.result);
        assertTrue(System.currentTimeMillis() - start >= 4000);
    }

    @Test
    public void takenKeyIsRefused() throws Exception {
        final RouteClient dup = new RouteClient();
        final Properties p = new Properties();
        p.setProperty("route_client_consumer_keys", "b");
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    dup.start(p);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        t.setDaemon(true);
        t.start();
        Thread.sleep(3000);
        assertFalse(dup.sessionManager().getSessions().isEmpty());
        for (RouteClientSession session : dup.sessionManager().getSessions().values()) {
            assertFalse(session.isReg());
        }
        assertTrue(t.isAlive());
    }

    @Test
    public void oversizedFrameClosesTheConnection() throws Exception {
        assertOversizedFrameCloses(7100);
    }

    /** 声明接近2G长度的数据包: 服务端断开连接, 不缓存 */
    public static void assertOversizedFrameCloses(int port) throws Exception {
        Socket socket = new Socket("127.0.0.1", port);
        socket.setSoTimeout(3000);
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.writeInt(Integer.MAX_VALUE - 16);
        out.write(new byte[1024]);
        out.flush();
        assertEquals(-1, socket.getInputStream().read());
        socket.close();
    }

    @Test
    public void emptyKeySetDropsTheOldKeys() {
        RouteClient client = new RouteClient();
        RouteClientProtocolHandler handler = new RouteClientProtocolHandler(client);
        EmbeddedChannel channel = new EmbeddedChannel(handler);
        RouteClientSession session = new RouteClientSession(9, channel);
        handler.setSession(session);
        client.sessionManager().addSession(9, session);

        channel.writeInbound(keySet("x"));
        assertSame(session, client.sessionManager().getSession("x"));
        channel.writeInbound(keySet());
        assertNull(client.sessionManager().getSession("x"));
    }

    static ByteBuf keySet(String... keys) {
        ByteBuf buf = Unpooled.buffer();
        buf.writeInt(0);
        buf.writeByte(RouteUtil.PKT_KEY_SET);
        buf.writeInt(keys.length);
        for (String key : keys) {
            RouteUtil.writeString(buf, key);
        }
        return buf;
    }
}
