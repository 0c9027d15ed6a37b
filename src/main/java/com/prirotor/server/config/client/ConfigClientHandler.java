/*
 * Handles the client end of the config protocol. A version sync triggers a config request when the
 * server's version is newer than the local one, and a response is applied only if it is still
 * newer. Idle events drive heartbeats and disconnects, and losing the registered channel starts a
 * reconnect.
 */
package com.prirotor.server.config.client;

import com.prirotor.network.server.buffer.NewByteBuffer;
import com.prirotor.server.config.ConfigNet;
import com.prirotor.server.config.ConfigProtocol;
import com.prirotor.util.LogUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.io.IOException;

public class ConfigClientHandler extends SimpleChannelInboundHandler<ByteBuf> {

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) throws Exception {
		byte protocol = msg.readByte();
		if (protocol == ConfigProtocol.SYNC_VERSION) {
			long version = msg.readLong();
			// Example: local 1000, server 1005 sends a request; equal versions send nothing.
			if (version > ConfigClient.getVersion()) {
				request(ctx.channel());
			}
		} else if (protocol == ConfigProtocol.RESPONSE_CONFIG) {
			long version = msg.readLong();
			// Rechecked because several requests may be answered; an older or repeated response is
			// dropped.
			if(version > ConfigClient.getVersion()){
				String content = new NewByteBuffer(msg).readString();
				if(content != null){
					ConfigClient.updateConfig(version, content);
				}else{
					LogUtil.error("config null");
				}
			}
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		if (cause instanceof IOException) {
			LogUtil.error("连接断开");
		} else {
			super.exceptionCaught(ctx, cause);
		}
	}

	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
		if (evt instanceof IdleStateEvent) {
			IdleStateEvent event = (IdleStateEvent) evt;
			if (event.state() == IdleState.WRITER_IDLE) {
				ByteBuf buff = Unpooled.buffer();
				// Length prefix 1 covers just the protocol byte.
				buff.writeInt(1);
				buff.writeByte(ConfigProtocol.HEART_BEAT);
				ctx.channel().writeAndFlush(buff);
			} else if (event.state() == IdleState.READER_IDLE) {
				LogUtil.error("连接心跳超时，主动断开连接");
				ctx.channel().close();
			}
		} else {
			super.userEventTriggered(ctx, evt);
		}
	}

	private void request(Channel channel) {
		ByteBuf buff = Unpooled.buffer();
		buff.writeInt(1);
		buff.writeByte(ConfigProtocol.REQUEST_CONFIG);
		channel.writeAndFlush(buff);
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		// Reconnects only when the closed channel was the registered one, clearing it first so the
		// new connection can register.
		if(ConfigClient.compareAndSetChannel(ctx.channel(), null)){
			ConfigNet.connectGame();
		}
		super.channelInactive(ctx);
	}
}
