package com.prirotor.server.connector;

import io.netty.channel.Channel;
import io.netty.util.internal.ConcurrentSet;

/**
 * 一个后端主服的地址, 以及各工作线程连到它的连接
 */
public class BackendAddress
{
    private final int serverId;
    private final String ip;
    private final int port;
    private final ConcurrentSet<Channel> channels = new ConcurrentSet<>();

    public BackendAddress(int serverId, String ip, int port)
    {
        this.serverId = serverId;
        this.ip = ip;
        this.port = port;
    }

    public int getServerId()
    {
        return serverId;
    }

    public String getIp()
    {
        return ip;
    }

    public int getPort()
    {
        return port;
    }

    /**
     * @return 已建立的连接, 每个工作线程一个
     */
    public ConcurrentSet<Channel> getChannels()
    {
        return channels;
    }

    @Override
    public String toString()
    {
        return "main" + serverId + "(" + ip + ":" + port + ")";
    }
}
