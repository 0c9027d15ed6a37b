package com.prirotor.server.config.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prirotor.bootstrap.BootstrapConfig;
import com.prirotor.server.config.client.ConfigClient;
import com.prirotor.server.config.client.ConfigUpdater;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class ConfigServerTest {

    /**
     * 用给定的server.json内容启动配置服
     */
    public static File startConfigServer(String json) throws Exception {
        File file = File.createTempFile("server", ".json");
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        ConfigServer.ServerConfig.CONFIG_PATH = file.getPath();
        new ConfigServer(new BootstrapConfig("configer")).start();
        return file;
    }

    public static int gmRequest() throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:7001/reload").openConnection();
        return conn.getResponseCode();
    }

    @Test
    public void servesReloadsAndKeepsOldConfigOnError() throws Exception {
        File file = startConfigServer(new String(Files.readAllBytes(Paths.get("config/config/server.json")), StandardCharsets.UTF_8));

        String first = ConfigClient.start(new BootstrapConfig("routetest")).get();
        assertTrue(first.contains("\"mainList\""));

        final String[] updated = new String[1];
        ConfigClient.addUpdater(new ConfigUpdater() {
            @Override
            public void update(String config) {
                updated[0] = config;
            }
        });
        Files.write(file.toPath(), "{\"routeList\":[],\"mainList\":[{\"id\":9}]}".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, gmRequest());
        for (int i = 0; i < 50 && updated[0] == null; i++) {
            Thread.sleep(100);
        }
        assertEquals("{\"routeList\":[],\"mainList\":[{\"id\":9}]}", updated[0]);

        assertTrue(file.delete());
        assertEquals(500, gmRequest());
        Thread.sleep(2000);
        assertEquals("{\"routeList\":[],\"mainList\":[{\"id\":9}]}", ConfigClient.getConfig());
    }
}
