/*
 * Receives decoded Packet messages from a Netty pipeline and runs each one's own execPacket logic.
 */
package com.prirotor.server.route.client;

import com.prirotor.network.server.packet.Packet;
import com.prirotor.util.LogUtil;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

public class RouteClientPacketHandler extends SimpleChannelInboundHandler<Packet> {
	@Override
	protected void channelRead0(ChannelHandlerContext ctx, Packet msg) throws Exception {
		// Exceptions are logged here rather than rethrown, so they never reach the pipeline's
		// exceptionCaught handling.
		try {
			msg.execPacket();
		} catch (Exception e) {
			LogUtil.error("执行packet异常", e);
		}
	}
}
