package com.prirotor.network.server;

import com.prirotor.server.main.MainServer;
import com.prirotor.util.LogUtil;
import com.prirotor.util.backdoor.BackdoorHandler;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.util.CharsetUtil;

/**
 * 主服网络: 客户端端口和GM控制台端口
 */
public class MainNet {

	public static void startup(int port) throws Exception {
		CommonNet.bindClient(port, MainServer.getBusiness());
	}

	/**
	 * GM端口, 按行执行后门命令
	 */
	public static void startupGmSockt(int port) throws Exception {
		NioEventLoopGroup group = new NioEventLoopGroup(1);
		new ServerBootstrap().group(group, group).channel(NioServerSocketChannel.class)
				.childHandler(new ChannelInitializer<NioSocketChannel>() {
					@Override
					protected void initChannel(NioSocketChannel ch) throws Exception {
						ch.pipeline().addLast(new LineBasedFrameDecoder(4096))
								.addLast(new StringDecoder(CharsetUtil.UTF_8))
								.addLast(new StringEncoder(CharsetUtil.UTF_8))
								.addLast(new BackdoorHandler());
					}
				}).bind(port).sync();
		LogUtil.info("GM端口绑定成功,port:{}", port);
	}
}
