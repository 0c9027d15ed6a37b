package com.prirotor.server.common;

import static org.junit.Assert.assertEquals;

import com.prirotor.bootstrap.BootstrapConfig;
import com.prirotor.network.server.packet.Packet;
import com.prirotor.server.config.server.ConfigServerTest;
import com.prirotor.server.route.server.Router;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class CommonServerTest {

    public static class CountingBusiness implements CommonBusiness {
        static AtomicInteger changes = new AtomicInteger();

        @Override
        public void init() {
        }

        @Override
        public void clear() {
        }

        @Override
        public void dispatch(Packet p) {
        }

        @Override
        public void mainServerListChange() {
            changes.incrementAndGet();
        }
    }

    static String serverJson(String mainList) {
        return "{\"routeList\":[{\"id\":1,\"ip\":\"127.0.0.1\",\"port\":7100}],\"mainList\":" + mainList + "}";
    }

    @Test
    public void changedMainListReachesBusiness() throws Exception {
        File file = ConfigServerTest.startConfigServer(serverJson("[{\"id\":1}]"));
        new Router().start();
        Files.write(Paths.get("target/common-test.properties"), ("server.port=7310\n"
                + "server.business=" + CountingBusiness.class.getName() + "\n"
                + "configer.serverIp=127.0.0.1\nconfiger.serverPort=7000\n").getBytes(StandardCharsets.UTF_8));
        new CommonServer(new BootstrapConfig("../target/common-test")).start();
        assertEquals(Arrays.asList(1), CommonServer.getServerList());

        Files.write(file.toPath(), serverJson("[{\"id\":1},{\"id\":2}]").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, ConfigServerTest.gmRequest());
        for (int i = 0; i < 50 && CountingBusiness.changes.get() == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, CountingBusiness.changes.get());
        assertEquals(Arrays.asList(1, 2), CommonServer.getServerList());
    }
}
