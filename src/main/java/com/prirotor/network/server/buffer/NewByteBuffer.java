package com.prirotor.network.server.buffer;

import io.netty.buffer.ByteBuf;
import io.netty.util.CharsetUtil;

/**
 * 数据包读写缓冲, 包装netty的ByteBuf
 * 字符串格式与RouteUtil相同: short长度 + UTF-8字节
 */
public class NewByteBuffer {
	private ByteBuf buff;

	public NewByteBuffer(ByteBuf buff) {
		this.buff = buff;
	}

	public ByteBuf getBuff() {
		return buff;
	}

	public void writeBoolean(boolean value) {
		buff.writeBoolean(value);
	}

	public boolean readBoolean() {
		return buff.readBoolean();
	}

	public void writeByte(int value) {
		buff.writeByte(value);
	}

	public byte readByte() {
		return buff.readByte();
	}

	public void writeShort(int value) {
		buff.writeShort(value);
	}

	public short readShort() {
		return buff.readShort();
	}

	public void writeInt(int value) {
		buff.writeInt(value);
	}

	public int readInt() {
		return buff.readInt();
	}

	public void writeLong(long value) {
		buff.writeLong(value);
	}

	public long readLong() {
		return buff.readLong();
	}

	public void writeBytes(byte[] bytes) {
		buff.writeBytes(bytes);
	}

	public void readBytes(byte[] bytes) {
		buff.readBytes(bytes);
	}

	public void writeString(String str) {
		byte[] bytes = (str == null ? "" : str).getBytes(CharsetUtil.UTF_8);
		buff.writeShort(bytes.length);
		buff.writeBytes(bytes);
	}

	/**
	 * @return 读取的字符串, 数据不完整时返回null
	 */
	public String readString() {
		if (buff.readableBytes() < 2) {
			return null;
		}
		int length = buff.getUnsignedShort(buff.readerIndex());
		if (buff.readableBytes() < 2 + length) {
			return null;
		}
		buff.skipBytes(2);
		byte[] bytes = new byte[length];
		buff.readBytes(bytes);
		return new String(bytes, CharsetUtil.UTF_8);
	}
}
