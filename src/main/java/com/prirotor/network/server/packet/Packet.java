package com.prirotor.network.server.packet;

import com.prirotor.network.server.buffer.NewByteBuffer;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;

/**
 * 数据包
 */
public abstract class Packet {

	/** 数据包类型 */
	public abstract short getType();

	/** 写出包体 */
	public abstract void writeToBuffer(NewByteBuffer buff);

	/** 读入包体 */
	public abstract void readFromBuffer(NewByteBuffer buff);

	/** 执行数据包逻辑 */
	public abstract void execPacket();

	/**
	 * @return 类型 + 包体
	 */
	public byte[] toByteArray() throws IOException {
		ByteBuf buf = Unpooled.buffer();
		try {
			buf.writeShort(getType());
			writeToBuffer(new NewByteBuffer(buf));
			byte[] bytes = new byte[buf.readableBytes()];
			buf.readBytes(bytes);
			return bytes;
		} finally {
			buf.release();
		}
	}
}
