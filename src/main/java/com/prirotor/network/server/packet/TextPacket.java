package com.prirotor.network.server.packet;

import com.prirotor.network.server.buffer.NewByteBuffer;
import com.prirotor.util.LogUtil;

/**
 * 文本数据包, 类型37
 */
public class TextPacket extends Packet {
	private String text;

	public TextPacket() {
	}

	public TextPacket(String text) {
		this.text = text;
	}

	@Override
	public short getType() {
		return 37;
	}

	@Override
	public void writeToBuffer(NewByteBuffer buff) {
		buff.writeString(text);
	}

	@Override
	public void readFromBuffer(NewByteBuffer buff) {
		text = buff.readString();
	}

	@Override
	public void execPacket() {
		LogUtil.info("收到文本消息:{}", text);
	}
}
