package com.prirotor.network.server;

import com.prirotor.network.server.packet.Packet;
import com.prirotor.network.server.session.SessionManager;
import com.prirotor.server.Business;
import com.prirotor.server.common.CommonServer;
import com.prirotor.server.route.RouteUtil;
import com.prirotor.util.ExecuteManager;
import com.prirotor.util.LogUtil;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.TooLongFrameException;

import java.io.IOException;

/**
 * 功能服客户端网络, 客户端数据包格式: [int长度][short类型][包体]
 */
public class CommonNet {
	/** 一个客户端数据包的最大长度, 超出时断开连接 */
	static final int MAX_FRAME_LENGTH = 1024 * 1024;

	public static void startup(int port) throws Exception {
		bindClient(port, CommonServer.getBusiness());
	}

	/**
	 * 绑定客户端端口, 解码后的数据包在逻辑线程上交给业务处理
	 */
	static void bindClient(int port, final Business business) throws Exception {
		NioEventLoopGroup group = new NioEventLoopGroup();
		new ServerBootstrap().group(group, group).channel(NioServerSocketChannel.class)
				.childHandler(new ChannelInitializer<NioSocketChannel>() {
					@Override
					protected void initChannel(NioSocketChannel ch) throws Exception {
						ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(MAX_FRAME_LENGTH, 0, 4, 0, 4))
								.addLast(new ClientPacketHandler(business));
					}
				}).bind(port).sync();
		LogUtil.info("客户端端口绑定成功,port:{}", port);
	}

	static class ClientPacketHandler extends SimpleChannelInboundHandler<ByteBuf> {
		private Business business;

		ClientPacketHandler(Business business) {
			this.business = business;
		}

		@Override
		public void channelActive(ChannelHandlerContext ctx) throws Exception {
			SessionManager.getChannelSet().add(ctx.channel());
			super.channelActive(ctx);
		}

		@Override
		public void channelInactive(ChannelHandlerContext ctx) throws Exception {
			SessionManager.getChannelSet().remove(ctx.channel());
			super.channelInactive(ctx);
		}

		@Override
		protected void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) throws Exception {
			final Packet p = RouteUtil.readPacket(msg);
			ExecuteManager.execute(new Runnable() {
				@Override
				public void run() {
					try {
						business.dispatch(p);
					} catch (Exception e) {
						LogUtil.error("业务处理数据包异常", e);
					}
				}
			});
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
			if (cause instanceof IOException || cause instanceof TooLongFrameException) {
				ctx.close();
				return;
			}
			LogUtil.error("客户端连接异常," + ctx.channel(), cause);
		}
	}
}
