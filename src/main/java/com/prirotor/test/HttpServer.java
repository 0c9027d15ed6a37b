/*
 * Starts a standalone HTTP test endpoint. It first runs Main's entry point, then initialises the
 * Redis client utility and registers the three request types nested in TestRoute with
 * PacketManager. It then reads http_port from a properties file and, if the port is nonzero, binds
 * a Netty server in which each connection decodes HTTP and hands requests to its own TestRoute
 * handler.
 */
package com.prirotor.test;

import com.prirotor.Main;
import com.prirotor.network.server.packet.PacketManager;
import com.prirotor.util.jediscalls.RedisClientUtil;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.HttpServerCodec;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class HttpServer {
	
	public static void main(String[] args) throws Exception{
		Main.main(args);
		startup();
	}
	
	
	/**
	 * Redis setup and packet registration run before the port is bound, so both are in place
	 * before any HTTP request can reach TestRoute.
	 */
	public static void startup() throws Exception{
		RedisClientUtil.init();
		PacketManager.register(TestRoute.TestRequest.class);
		PacketManager.register(TestRoute.OnlineRequest.class);
		PacketManager.register(TestRoute.IdRequest.class);
		
		int port = loadConfig();
		// A missing http_port key comes back as 0, and startup then returns without opening any
		// HTTP listener.
		if (port != 0){
			bind(port);
		}
	}
	
	
	/**
	 * The path is relative to the working directory. A missing file throws IOException, and a
	 * non-numeric port throws NumberFormatException out of startup.
	 */
	static int loadConfig() throws IOException{
		Properties properties = new Properties();		
		try (FileInputStream in = new FileInputStream("config/server_start.properties")) {
			properties.load(in);
		}
		
		String portStr = properties.getProperty("http_port");
		return portStr == null ? 0 : Integer.parseInt(portStr);
	}
	
	
	static void bind(int port) throws InterruptedException{
		// One event-loop thread handles both accepting connections and all connection IO, so a
		// slow handler delays every client.
		NioEventLoopGroup nioEventLoopGroup = new NioEventLoopGroup(1);
		
		ServerBootstrap serverBootstrap = new ServerBootstrap();
		
		// initChannel runs once per accepted connection, so each connection gets a fresh TestRoute
		// and its stored ctx belongs to that connection alone.
		serverBootstrap.group(nioEventLoopGroup).channel(NioServerSocketChannel.class).childHandler(new ChannelInitializer<NioSocketChannel>(){
			@Override
			protected void initChannel(NioSocketChannel channel) throws Exception {
				channel.pipeline()
				.addLast(new HttpServerCodec())
				.addLast(new TestRoute());
			}
			
		}).bind(port).addListener(new ChannelFutureListener(){
			@Override
			public void operationComplete(ChannelFuture future) throws Exception {
				if (future.isSuccess()) {
					System.out.println("测试服务启动完成"+"BIND(/127.0.0.1:"+port+")");
				} else {
					System.out.println("测试服务启动失败"+"BIND(/127.0.0.1:"+port+") "+future.cause());
				}
			}
		});
	}
}
