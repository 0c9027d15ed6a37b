package com.prirotor.server.proxy.weaknetwork;

import com.prirotor.bootstrap.AbstractServer;
import com.prirotor.util.LogUtil;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.ReferenceCountUtil;

import java.io.FileInputStream;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * 弱网代理: 在两端之间双向转发数据, 每次读到的数据延迟配置的毫秒数后再转发
 */
public class NetProxy extends AbstractServer {
	private EventLoopGroup group = new NioEventLoopGroup();
	private String ip;
	private int port;
	private String targetIp;
	private int targetPort;
	private long delay;

	public NetProxy() throws Exception {
		super("net");
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream("config/proxy/net_proxy.properties")) {
			p.load(in);
		}
		ip = p.getProperty("proxy.ip");
		port = Integer.parseInt(p.getProperty("proxy.port").trim());
		targetIp = p.getProperty("proxy.target.ip");
		targetPort = Integer.parseInt(p.getProperty("proxy.target.port").trim());
		delay = Long.parseLong(p.getProperty("proxy.delay").trim());
	}

	@Override
	public void start() throws Exception {
		LogUtil.init();
		new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
				.childOption(ChannelOption.AUTO_READ, false)
				.childHandler(new ChannelInitializer<NioSocketChannel>() {
					@Override
					protected void initChannel(NioSocketChannel ch) throws Exception {
						ch.pipeline().addLast(new ClientHandler());
					}
				}).bind(ip, port).sync();
		setStartTimestamp();
		LogUtil.info("弱网代理启动 {}:{} -> {}:{}, 延迟{}ms", ip, port, targetIp, targetPort, delay);
	}

	@Override
	public void stop() {
		group.shutdownGracefully();
	}

	/**
	 * 客户端连接: 连上目标后开始读, 两个方向都由DelayForwarder延迟转发
	 */
	private class ClientHandler extends DelayForwarder {

		@Override
		public void channelActive(ChannelHandlerContext ctx) throws Exception {
			final Channel client = ctx.channel();
			ChannelFuture future = new Bootstrap().group(client.eventLoop()).channel(NioSocketChannel.class)
					.handler(new DelayForwarder(client)).connect(targetIp, targetPort);
			peer = future.channel();
			future.addListener(new ChannelFutureListener() {
				@Override
				public void operationComplete(ChannelFuture f) throws Exception {
					if (f.isSuccess()) {
						client.config().setAutoRead(true);
					} else {
						LogUtil.error("弱网代理连接目标失败 {}:{}", targetIp, targetPort);
						client.close();
					}
				}
			});
		}
	}

	/**
	 * 把读到的数据延迟转发给另一端, 一端断开时同样延迟后关闭另一端
	 */
	private class DelayForwarder extends ChannelInboundHandlerAdapter {
		Channel peer;

		DelayForwarder() {
		}

		DelayForwarder(Channel peer) {
			this.peer = peer;
		}

		@Override
		public void channelRead(ChannelHandlerContext ctx, final Object msg) throws Exception {
			final Channel to = peer;
			ctx.executor().schedule(new Runnable() {
				@Override
				public void run() {
					if (to.isActive()) {
						to.writeAndFlush(msg);
					} else {
						ReferenceCountUtil.release(msg);
					}
				}
			}, delay, TimeUnit.MILLISECONDS);
		}

		@Override
		public void channelInactive(ChannelHandlerContext ctx) throws Exception {
			final Channel to = peer;
			ctx.executor().schedule(new Runnable() {
				@Override
				public void run() {
					to.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
				}
			}, delay, TimeUnit.MILLISECONDS);
		}
	}
}
