package com.prirotor.server.connector;

import com.prirotor.bootstrap.AbstractServer;
import com.prirotor.bootstrap.BootstrapConfig;
import com.prirotor.network.server.MainNet;
import com.prirotor.server.config.client.ConfigClient;
import com.prirotor.server.connector.backdoor.ConnectorBackdoor;
import com.prirotor.server.connector.runnable.stat.StatSubmitTask;
import com.prirotor.server.connector.stat.ConnectorStat;
import com.prirotor.util.LogUtil;

import io.netty.channel.nio.NioEventLoopGroup;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 连接器: 每个工作线程与每个后端主服保持一个连接
 */
public class Connector extends AbstractServer
{
    public static BackendConfig backendConfig = new BackendConfig();
    public static AtomicReference<ConnectorStat> currentStat = new AtomicReference<>(new ConnectorStat());
    public static AtomicReference<ConnectorStat> accumulatedStat = new AtomicReference<>(new ConnectorStat());
    public static ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    private BootstrapConfig config;
    private NioEventLoopGroup group;

    public Connector(BootstrapConfig config)
    {
        super("connector");
        this.config = config;
    }

    @Override
    public void start() throws Exception
    {
        LogUtil.init();
        group = new NioEventLoopGroup();
        ConfigClient.addUpdater(new ConnectorConfigUpdater(group));
        ConfigClient.start(config).get();
        scheduler.scheduleAtFixedRate(new StatSubmitTask(), 60, 60, TimeUnit.SECONDS);
        ConnectorBackdoor.init();
        MainNet.startupGmSockt(config.getGmPort());
        setStartTimestamp();
    }

    @Override
    public void stop()
    {
        group.shutdownGracefully();
        scheduler.shutdown();
    }
}
