/*
 * Bootstrap of the route server. The constructor reads the properties file and then creates two
 * Netty NIO event loop groups. start binds through RouteNet and starts the two periodic
 * RouterSessionManager tasks, and stop shuts both groups down. Idle times and write water marks
 * keep their defaults unless the file gives a non-blank value, and getters expose them.
 */
package com.prirotor.server.route.server;

import com.prirotor.bootstrap.AbstractServer;
import com.prirotor.server.route.RouteNet;
import com.prirotor.util.LogUtil;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

import java.io.FileInputStream;
import java.util.Properties;

public class Router extends AbstractServer {
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    private int serverId;
    private String ip;
    private int port;
    /**
     * 可读空闲时间
     **/
    private int READ_IDLE = 8;
    /**
     * 可写空闲时间
     **/
    private int WRITE_IDLE = 2;

    /**
     * 无法写的高位水
     **/
    private int HIGH_WATER_MARK = 128 * 1024;
    /**
     * 恢复写的低位水
     **/
    private int LOW_WATER_MARK = 64 * 1024;

    public Router() throws Exception {
        super("route");
        // Config is loaded before the event loops are created, so a missing file or invalid number
        // fails the constructor before any threads exist.
        loadConfig();
        bossGroup = new NioEventLoopGroup();
        workerGroup = new NioEventLoopGroup();
    }

    private void loadConfig() throws Exception {
        Properties p = new Properties();
        // A relative path, resolved against the process working directory.
        try (FileInputStream in = new FileInputStream("config/route/route_server.properties")) {
            p.load(in);
        }
        // The id and port are required: an absent property makes Integer.parseInt(null) throw
        // NumberFormatException. ip may be null.
        this.setServerId(Integer.parseInt(p.getProperty("route.server.id")));
        this.setIp(p.getProperty("route.server.ip"));
        this.setPort(Integer.parseInt(p.getProperty("route.server.port")));
        String r = p.getProperty("route.server.readIdle");
        // A null or blank value keeps the field default.
        if (r != null && !"".equals(r.trim())) {
            READ_IDLE = Integer.parseInt(r);
        }
        String w = p.getProperty("route.server.writeIdle");
        if (w != null && !"".equals(w.trim())) {
            WRITE_IDLE = Integer.parseInt(w);
        }

        String highWaterMark = p.getProperty("route.server.highWaterMark");
        if (highWaterMark != null && !"".equals(highWaterMark.trim())) {
            HIGH_WATER_MARK = Integer.parseInt(highWaterMark) * 1024;
        }
        String lowWaterMark = p.getProperty("route.server.lowWaterMark");
        if (lowWaterMark != null && !"".equals(lowWaterMark.trim())) {
            LOW_WATER_MARK = Integer.parseInt(lowWaterMark) * 1024;
        }
    }

    @Override
    public void start() throws Exception {
        LogUtil.init();
        RouteNet.bind(bossGroup, workerGroup, ip, port, this);
        RouterSessionManager.startSyncKeySetTask();
        RouterSessionManager.startStatTask();
    }

    @Override
    public void stop() {
        // shutdownGracefully returns futures that are not awaited, so stop returns before the
        // loops have finished.
        bossGroup.shutdownGracefully();
        workerGroup.shutdownGracefully();
    }


    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public int getREAD_IDLE() {
        return READ_IDLE;
    }

    public int getWRITE_IDLE() {
        return WRITE_IDLE;
    }

    public int getHIGH_WATER_MARK() {
        return HIGH_WATER_MARK;
    }

    public int getLOW_WATER_MARK() {
        return LOW_WATER_MARK;
    }
}
