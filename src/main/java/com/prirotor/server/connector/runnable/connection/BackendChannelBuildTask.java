package com.prirotor.server.connector.runnable.connection;

import com.prirotor.server.connector.BackendAddress;
import com.prirotor.server.connector.Connector;
import com.prirotor.util.LogUtil;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.EventLoop;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.concurrent.TimeUnit;

/**
 * 在一个工作线程上建立到后端主服的连接, 连接失败或断开后1秒重连
 */
public class BackendChannelBuildTask implements Runnable
{
    private final BackendAddress address;
    private final EventLoop loop;

    public BackendChannelBuildTask(BackendAddress address, EventLoop loop)
    {
        this.address = address;
        this.loop = loop;
    }

    @Override
    public void run()
    {
        new Bootstrap().group(loop).channel(NioSocketChannel.class).handler(new ChannelInboundHandlerAdapter())
                .connect(address.getIp(), address.getPort()).addListener(new ChannelFutureListener()
                {
                    @Override
                    public void operationComplete(ChannelFuture future)
                    {
                        if (!future.isSuccess())
                        {
                            Connector.currentStat.get().connectFailed();
                            LogUtil.error("连接后端{}失败, 1秒后重连: {}", address, future.cause().getMessage());
                            retry();
                            return;
                        }
                        final Channel channel = future.channel();
                        Connector.currentStat.get().connected();
                        address.getChannels().add(channel);
                        LogUtil.info("连接后端{}成功, {}", address, channel);
                        channel.closeFuture().addListener(new ChannelFutureListener()
                        {
                            @Override
                            public void operationComplete(ChannelFuture closed)
                            {
                                address.getChannels().remove(channel);
                                LogUtil.error("后端{}连接断开, 1秒后重连", address);
                                retry();
                            }
                        });
                    }
                });
    }

    private void retry()
    {
        if (!loop.isShuttingDown())
        {
            loop.schedule(this, 1, TimeUnit.SECONDS);
        }
    }
}
