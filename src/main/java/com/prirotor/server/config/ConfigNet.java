/*
 * Sets up the Netty endpoints for config distribution. bindGame and bindGm each start a listener
 * on their own one-thread event loop group: a length-prefixed binary port handled by
 * ConfigServerHandler and an HTTP port handled by ConfigHttpHandler. connectGame opens the client
 * connection to the address held by ConfigClient, registers the channel there only when none is
 * set, and retries once a second on failure; ConfigClientHandler calls it again when the
 * registered channel drops.
 */
package com.prirotor.server.config;

import com.prirotor.server.config.client.ConfigClient;
import com.prirotor.server.config.client.ConfigClientHandler;
import com.prirotor.server.config.server.ConfigHttpHandler;
import com.prirotor.server.config.server.ConfigServer;
import com.prirotor.server.config.server.ConfigServerHandler;
import com.prirotor.util.LogUtil;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.concurrent.TimeUnit;

public class ConfigNet {
	// frames sent to the config server carry a 4-byte length prefix and a single protocol byte
	private static final int MAX_GAME_REQUEST_FRAME = 4 + 1;

	public static void bindGame(ConfigServer server, String ip, int port) throws Exception {
		NioEventLoopGroup group = new NioEventLoopGroup(1);
		ServerBootstrap bootstrap = new ServerBootstrap();
		// sync() blocks until the port is bound, so a bind failure is thrown to the caller.
		bootstrap.group(group, group).channel(NioServerSocketChannel.class).handler(new LoggingHandler(LogLevel.INFO))
				.childHandler(new ChannelInitializer<NioSocketChannel>() {
					protected void initChannel(NioSocketChannel ch) throws Exception {
						// Strips the 4-byte prefix so the handler sees only the body; 5 bytes fits
						// the 1-byte request and heartbeat bodies.
						ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(MAX_GAME_REQUEST_FRAME, 0, 4, 0, 4));
						// Reader-idle after 8 seconds without input, writer-idle after 2 seconds
						// without output; the handler closes or sends a heartbeat on these.
						ch.pipeline().addLast(new IdleStateHandler(8, 2, 0));
						ch.pipeline().addLast(new ConfigServerHandler(server));
					}
				}).bind(ip, port).sync();
	}

	public static void bindGm(final ConfigServer server, String ip, int port) throws Exception {
		NioEventLoopGroup group = new NioEventLoopGroup(1);
		ServerBootstrap bootstrap = new ServerBootstrap();
		bootstrap.group(group, group).channel(NioServerSocketChannel.class).option(ChannelOption.SO_BACKLOG, 1024).handler(new LoggingHandler(LogLevel.INFO))
				.childHandler(new ChannelInitializer<SocketChannel>() {
					protected void initChannel(SocketChannel ch) throws Exception {
						ch.pipeline().addLast(new HttpServerCodec()).addLast(new ConfigHttpHandler(server));
					}
				}).bind(ip, port).sync();
	}

	/**
	 * Shared by every connectGame call, including retries and reconnects, so they all use one
	 * thread; created lazily on first use.
	 */
	private static NioEventLoopGroup group;

	public static void connectGame() {
		if (group == null) {
			group = new NioEventLoopGroup(1);
		}
		Bootstrap b = new Bootstrap();
		b.group(group).channel(NioSocketChannel.class).handler(new ChannelInitializer<NioSocketChannel>() {
			protected void initChannel(NioSocketChannel ch) throws Exception {
				ChannelPipeline pipeline = ch.pipeline();
				// No practical frame cap on this side, since responses carry the whole config
				// content.
				pipeline.addLast(new LengthFieldBasedFrameDecoder(Integer.MAX_VALUE, 0, 4, 0, 4))
				        .addLast(new IdleStateHandler(8, 2, 0))
						.addLast(new ConfigClientHandler());
			}
		});
		
		b.connect(ConfigClient.getIp(), ConfigClient.getPort()).addListener(new ChannelFutureListener() {
			public void operationComplete(final ChannelFuture future) throws Exception {
				if (future.isSuccess()) {
					// Runs the registration as a task on the shared one-thread group.
					group.execute(new Runnable() {
						@Override
						public void run() {
							// If a channel is already registered, this one is closed; its own
							// channelInactive then finds a different registered channel and does
							// not reconnect.
							if(ConfigClient.compareAndSetChannel(null, future.channel())){
								LogUtil.info("新建连接到配置服成功,{}", future.channel());
							}else{
								LogUtil.error("配置服连接已存在,{}", future.channel());
								future.channel().close();
							}
						}

					});
				} else {
					LogUtil.error("新建连接到配置服失败,{}", future.cause().getMessage());
					// Each failed attempt schedules exactly one next attempt, 1 second later, on
					// the same group.
					group.schedule(new Runnable() {
						@Override
						public void run() {
							try {
								connectGame();
							} catch (Exception e) {
								LogUtil.error("", e);
							}
						}
					}, 1, TimeUnit.SECONDS);
				}
			}
		});
	}
}
