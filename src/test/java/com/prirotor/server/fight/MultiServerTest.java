package com.prirotor.server.fight;

import static org.junit.Assert.assertTrue;

import com.prirotor.bootstrap.BootstrapConfig;
import com.prirotor.network.server.buffer.NewByteBuffer;
import com.prirotor.network.server.packet.Packet;
import com.prirotor.network.server.packet.PacketManager;
import com.prirotor.server.Business;
import com.prirotor.server.config.server.ConfigServerTest;
import com.prirotor.server.route.client.RouteCallback;
import com.prirotor.server.route.client.RouteClient;
import com.prirotor.server.route.client.RouteRequest;
import com.prirotor.server.route.server.Router;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class MultiServerTest {

    /** 业务初始化时注册请求包 */
    public static class PingBusiness implements Business {
        static volatile boolean inited;

        @Override
        public void init() {
            PacketManager.register(Ping.class);
            inited = true;
        }

        @Override
        public void clear() {
        }

        @Override
        public void dispatch(Packet p) {
        }
    }

    public static class Ping extends RouteRequest {
        @Override
        public String defaultServerKey() {
            return "fight";
        }

        @Override
        public void writeToBuffer0(NewByteBuffer buffer) {
        }

        @Override
        public void readFromBuffer0(NewByteBuffer buffer) {
        }

        @Override
        public short getType() {
            return 0x4101;
        }

        @Override
        public void execPacket() {
            response();
        }
    }

    @Test
    public void registersRouteKeysAndRunsBusiness() throws Exception {
        ConfigServerTest.startConfigServer("{\"routeList\":[{\"id\":1,\"ip\":\"127.0.0.1\",\"port\":7100}],\"mainList\":[{\"id\":1}]}");
        new Router().start();
        Files.write(Paths.get("target/fight-test.properties"), ("server.type=fightServer\n"
                + "server.business=" + PingBusiness.class.getName() + "\nconfiger.serverIp=127.0.0.1\nconfiger.serverPort=7000\n"
                + "route.route_client_consumer_keys=fight\n").getBytes(StandardCharsets.UTF_8));
        new MultiServer(new BootstrapConfig("../target/fight-test")).start();
        assertTrue(PingBusiness.inited);

        Properties p = new Properties();
        p.setProperty("route_client_consumer_keys", "caller");
        p.setProperty("route_client_producer_keys", "fight");
        RouteClient caller = new RouteClient();
        caller.start(p);
        final CompletableFuture<Boolean> answered = new CompletableFuture<>();
        caller.send(new Ping(), new RouteCallback() {
            @Override
            public void onCalled(boolean result, List<Packet> responseList) {
                answered.complete(result);
            }
        });
        assertTrue(answered.get(3, TimeUnit.SECONDS));
    }
}
