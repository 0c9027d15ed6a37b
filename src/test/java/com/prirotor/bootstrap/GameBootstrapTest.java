package com.prirotor.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prirotor.server.config.server.ConfigServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class GameBootstrapTest {

    @Test
    public void startsConfiguredServerAndHookStopsIt() throws Exception {
        GameBootstrap bootstrap = new GameBootstrap();
        bootstrap.loadConfig("configer");
        bootstrap.start();
        AbstractServer server = ServerManager.getServer();
        assertTrue(server instanceof ConfigServer);
        assertTrue(server.isOn());
        assertEquals("configer", GameBootstrap.getServerType());

        new ShutdownHookThread(server).run();
        assertTrue(server.isOff());
    }

    @Test
    public void unknownTypeIsRefused() throws Exception {
        Files.write(Paths.get("target/unknown-type.properties"), "server.type=nosuch\n".getBytes(StandardCharsets.UTF_8));
        GameBootstrap bootstrap = new GameBootstrap();
        bootstrap.loadConfig("../target/unknown-type");
        try {
            bootstrap.start();
        } catch (RuntimeException e) {
            assertEquals("配置错误", e.getMessage());
            return;
        }
        throw new AssertionError("an unknown type started");
    }
}
