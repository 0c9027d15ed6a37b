package com.prirotor.network.server.session;

import com.prirotor.network.server.buffer.NewByteBuffer;
import com.prirotor.network.server.packet.Packet;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

/**
 * 一个客户端连接
 */
public class GameSession {
	private Channel channel;

	public GameSession(Channel channel) {
		this.channel = channel;
	}

	/**
	 * 发送 [int长度][short类型][包体]
	 */
	public void send(Packet packet) {
		ByteBuf buf = channel.alloc().buffer();
		buf.writeInt(0);
		buf.writeShort(packet.getType());
		packet.writeToBuffer(new NewByteBuffer(buf));
		buf.setInt(0, buf.readableBytes() - 4);
		channel.writeAndFlush(buf);
	}
}
