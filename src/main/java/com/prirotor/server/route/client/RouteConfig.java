package com.prirotor.server.route.client;

/**
 * 一个路由服的地址
 */
public class RouteConfig {
    private int id;
    private String ip;
    private int port;

    public RouteConfig(int id, String ip, int port) {
        this.id = id;
        this.ip = ip;
        this.port = port;
    }

    public int getId() {
        return id;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }
}
