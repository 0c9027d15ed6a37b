/*
 * Defines the one-byte type codes of the route protocol and helpers that encode and decode its
 * parts on Netty buffers: a shared heartbeat frame, strings written as a 2-byte length plus UTF-8
 * bytes, and packets written as a 2-byte type plus body. readPacket looks up the class for that
 * type in PacketManager and lets the new instance read its own fields.
 */
package com.prirotor.server.route;

import com.prirotor.network.server.buffer.NewByteBuffer;
import com.prirotor.network.server.packet.Packet;
import com.prirotor.network.server.packet.PacketManager;
import com.prirotor.util.LogUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.util.CharsetUtil;

/**
 * 路由服务相关工具
 */
public class RouteUtil {
	/** 字节码 - 路由 */
	public static final byte PKT_ROUTE = 0x01;
	/** 字节码 - 注册请求 */
	public static final byte PKT_REG_REQ = 0x02;
	/** 字节码 - 注册响应 */
	public static final byte PKT_REG_RESP = 0x03;
	/** 字节码 - 心跳 */
	public static final byte PKT_HEARTBEAT = 0x04;
	/** 字节码 - 密钥设置 */
	public static final byte PKT_KEY_SET = 0x05;
	
	/** 心跳数据包 */
	private static ByteBuf HEART_BEAT_BUFF = Unpooled.directBuffer(5);
	static {
		// The frame is 5 bytes: an int length of 1, then the type byte, matching the 4-byte length
		// prefix the frame decoders read.
		HEART_BEAT_BUFF.writeInt(1);//长度(1字节类型)
		HEART_BEAT_BUFF.writeByte(PKT_HEARTBEAT);
	}
	
	/**
	 * 发送心跳包
	 */
	public static void sendHeartBeat(Channel channel) {
		// A fresh slice gives each send its own read index, while it shares the reference count of
		// the shared buffer.
		ByteBuf buffer = HEART_BEAT_BUFF.slice();
		buffer.retain();//引用计数器+1，否则写出后会被释放报错
		channel.writeAndFlush(buffer);
	}
	
	/**
	 * 向ByteBuf中写入字符串
	 */
	public static void writeString(ByteBuf buff, String str) {
		// A null is written as a zero-length string.
		str = str == null ? "" : str;
		byte[] strArray = str.getBytes(CharsetUtil.UTF_8);
		buff.writeShort(strArray.length);
		buff.writeBytes(strArray);
	}
	
	/**
	 * 从ByteBuf中读取字符串
	 */
	public static String readString(ByteBuf buff) {
		try {
			// Read as unsigned, so lengths run 0 to 65535; any read failure is logged and yields
			// null.
			int length = buff.readUnsignedShort();
			byte[] bytes = new byte[length];
			buff.readBytes(bytes);
			return new String(bytes, 0, length, "UTF-8");
		} catch (Exception e) {
			LogUtil.error("ByteBuf解析字符串异常", e);
			return null;
		}
	}
	
	/**
	 * 向ByteBuf中写入数据包
	 */
	public static void writePacket(ByteBuf buf, Packet packet) throws Exception {
		try {
			// The type goes out as a short, matching the readShort in readPacket.
			buf.writeShort(packet.getType());
			packet.writeToBuffer(new NewByteBuffer(buf));
		} catch (Exception e) {
			LogUtil.error("数据包编码异常", e);
			throw e;
		}
	}

	/**
	 * 从ByteBuf中读取数据包
	 */
	public static Packet readPacket(ByteBuf buf) throws Exception {
		Packet p = null;
		try {
			short packetType = buf.readShort();
			Class<?> packetClass =  PacketManager.get(packetType);
			if (packetClass != null) {
				// The class needs an accessible no-argument constructor; an unknown type is logged
				// and rethrown like any other failure.
				p = (Packet) packetClass.newInstance();
				NewByteBuffer byteBuf = new NewByteBuffer(buf);
				p.readFromBuffer(byteBuf);
			} else {
				throw new Exception("找不到对应数据包类型,type=0x" + Integer.toHexString(packetType));
			}
		} catch (Exception e) {
			LogUtil.error("解析数据包异常", e);
			throw e;
		}
		return p;
	}
}
