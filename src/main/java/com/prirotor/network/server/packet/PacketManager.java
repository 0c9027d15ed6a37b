package com.prirotor.network.server.packet;

import com.prirotor.network.server.session.GameSession;
import com.prirotor.server.common.lock.common.RoleLockRequest;
import com.prirotor.network.server.session.SessionManager;
import com.prirotor.server.route.client.RouteToClientPacket;
import com.prirotor.server.route.client.TransferPacket;
import com.prirotor.util.LogUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 数据包类型注册表
 */
public class PacketManager {
	private static Map<Short, Class<?>> packets = new ConcurrentHashMap<>();
	private static boolean coreLoaded = false;

	/**
	 * 注册数据包, 类型取自无参实例, 重复注册同一类型视为错误
	 */
	public static synchronized void register(Class<?> clazz) {
		short type;
		try {
			type = ((Packet) clazz.newInstance()).getType();
		} catch (Exception e) {
			throw new IllegalArgumentException("数据包无法实例化:" + clazz.getName(), e);
		}
		Class<?> old = packets.get(type);
		if (old != null) {
			throw new IllegalStateException("数据包类型重复,type=0x" + Integer.toHexString(type) + " " + old.getName() + " " + clazz.getName());
		}
		packets.put(type, clazz);
	}

	public static Class<?> get(short type) {
		return packets.get(type);
	}

	/**
	 * 注册框架核心数据包
	 */
	public static synchronized void loadCorePacket() {
		if (coreLoaded) {
			return;
		}
		coreLoaded = true;
		register(TransferPacket.class);
		register(RouteToClientPacket.class);
		register(TextPacket.class);
		register(RoleLockRequest.class);
	}

	/**
	 * 发送数据包给在线角色
	 */
	public static void send(long roleId, Packet packet) {
		GameSession session = SessionManager.getSessionMap().get(roleId);
		if (session == null) {
			LogUtil.info("角色不在线,roleId={},type={}", roleId, packet.getType());
			return;
		}
		session.send(packet);
	}
}
