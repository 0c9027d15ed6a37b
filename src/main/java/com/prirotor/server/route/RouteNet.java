/*
 * Builds the Netty pipelines for both ends of the route link: bind opens the router's listening
 * socket, and connect opens one client connection and registers it as a session. Both sides split
 * incoming bytes into frames by a 4-byte length prefix capped at MAX_FRAME_LENGTH, and raise idle
 * events using timeouts read from the router or client. On the server side a traffic stat handler
 * sits first, so it sees raw bytes before framing; on the client side packet handling runs on a
 * separate event loop group from IO.
 */
package com.prirotor.server.route;

import com.prirotor.server.route.client.RouteClient;
import com.prirotor.server.route.client.RouteClientPacketHandler;
import com.prirotor.server.route.client.RouteClientProtocolHandler;
import com.prirotor.server.route.client.RouteClientSession;
import com.prirotor.server.route.server.Router;
import com.prirotor.server.route.server.RouterHandler;
import com.prirotor.server.route.server.RouterStatHandler;
import com.prirotor.util.LogUtil;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.timeout.IdleStateHandler;

/**
 * 路由网络工具类
 */
public class RouteNet {
	/** 一条路由消息的最大长度 */
	public static final int MAX_FRAME_LENGTH = 16 * 1024 * 1024;

	/**
	 * 绑定路由代理服务端口
	 */
	public static void bind(EventLoopGroup bossGroup , EventLoopGroup workerGroup, String ip, int port, Router router) throws Exception {
		try {
			ServerBootstrap b = new ServerBootstrap();
			b.group(bossGroup, workerGroup)
			.channel(NioServerSocketChannel.class)
			.option(ChannelOption.SO_REUSEADDR, true)
			.childOption(ChannelOption.SO_SNDBUF, 128 * 1024)//发送缓冲区初始容量
			.childOption(ChannelOption.SO_RCVBUF, 128 * 1024)//接收缓冲区初始容量
			.handler(new LoggingHandler(LogLevel.ERROR))
			.childHandler(new ChannelInitializer<NioSocketChannel>() {
				@Override
				protected void initChannel(NioSocketChannel ch) throws Exception {
					// Writability of the channel turns false once pending outbound bytes exceed
					// the high mark and turns true again only after they drop below the low mark.
					ch.config().setWriteBufferHighWaterMark(router.getHIGH_WATER_MARK());//发送缓冲区高水位阈值
		            ch.config().setWriteBufferLowWaterMark(router.getLOW_WATER_MARK());//发送缓冲区低水位阈值
					
					ChannelPipeline pipeline = ch.pipeline();
					pipeline.addLast(new RouterStatHandler());//路由流量统计handler
					
					// The length field sits at offset 0 and nothing is stripped, so each frame
					// passed on still begins with its 4-byte length; a frame whose size, prefix
					// included, exceeds 16 MiB raises TooLongFrameException.
					pipeline.addLast(new LengthFieldBasedFrameDecoder(MAX_FRAME_LENGTH, 0, 4));//长度+内容方式解包
					// An all-idle time of 0 disables that check, so only read-idle and write-idle
					// events reach RouterHandler.
					pipeline.addLast(new IdleStateHandler(router.getREAD_IDLE(), router.getWRITE_IDLE(), 0));//读写空闲事件
					pipeline.addLast(new RouterHandler());//路由代理handler
				}
			});
			// sync blocks until the bind finishes and turns a bind failure into an exception for
			// the catch below.
			b.bind(ip, port).sync();
			
			LogUtil.info("路由服绑定socket端口成功,ip:" + ip + ",port:" + port);
		} catch (Exception e) {
			LogUtil.error("路由服绑定socket端口失败", e);
			// Shutting down both groups stops their threads before the error is rethrown to the
			// caller.
			bossGroup.shutdownGracefully();
			workerGroup.shutdownGracefully();
			throw e;
		}
	}
	
	/**
	 * Blocks until the TCP connection is made; a failure is only logged, so the caller can only
	 * see success by a session existing for this id.
	 */
	public static void connect(EventLoopGroup ioGroup, EventLoopGroup packetGroup, int id, String ip, int port, RouteClient client) {
		try {
			// One handler instance per call, created here so it can be given the session after the
			// connection completes.
			final RouteClientProtocolHandler protocolHandler = new RouteClientProtocolHandler(client);
			Bootstrap bootstrap = new Bootstrap();
			bootstrap.group(ioGroup)
			.channel(NioSocketChannel.class)
			.option(ChannelOption.SO_SNDBUF, 128 * 1024)//发送缓冲区初始容量
			.option(ChannelOption.SO_RCVBUF, 128 * 1024)//接收缓冲区初始容量
			.handler(new ChannelInitializer<NioSocketChannel>() {
				@Override
				protected void initChannel(NioSocketChannel ch) throws Exception {
					ch.pipeline()
						.addLast(new LengthFieldBasedFrameDecoder(MAX_FRAME_LENGTH, 0, 4))
						.addLast(new IdleStateHandler(client.getREAD_IDLE(), client.getWRITE_IDLE(), 0))
						.addLast(protocolHandler) //协议处理
						.addLast(packetGroup, new RouteClientPacketHandler());//数据包业务处理器，开启独立线程组
				}
			});

			ChannelFuture channelFuture = bootstrap.connect(ip, port).sync();
			RouteClientSession s = new RouteClientSession(id, channelFuture.channel());
			// Events that reach the protocol handler before this call find no session set on it.
			protocolHandler.setSession(s);
			client.sessionManager().addSession(id, s);
			LogUtil.info("连接路由服成功,id=" + id);
		} catch (Exception e) {
			LogUtil.error("连接路由服失败,id=" + id + " " + e.getMessage());
		}
	}
}
