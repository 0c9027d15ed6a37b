/*
 * Handles inbound traffic on one route-server connection. It strips the 4-byte length prefix and
 * dispatches on the type byte: registration reply, key-set update, routed packet or heartbeat.
 * Along the way it keeps the session's reg flag and key set in step with the server. Routed
 * TransferPackets are bound to the RouteClient and passed down the pipeline. Idle events drive
 * heartbeats and disconnects, and channel close removes the session from the manager. The session
 * must be set through setSession before reads or close arrive, since those paths dereference it.
 */
package com.prirotor.server.route.client;

import com.prirotor.network.server.packet.Packet;
import com.prirotor.server.route.RouteUtil;
import com.prirotor.util.LogUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.HashSet;
import java.util.Set;

public class RouteClientProtocolHandler extends SimpleChannelInboundHandler<ByteBuf> {

	private RouteClient routeClient;
	private RouteClientSession session;

	public RouteClientProtocolHandler(RouteClient routeClient) {
		this.routeClient = routeClient;
	}

	public RouteClientSession getSession() {
		return session;
	}

	public void setSession(RouteClientSession session) {
		this.session = session;
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		System.out.println("channelActive");
		super.channelActive(ctx);
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		LogUtil.info("channelInactive,id " + session.getId());
		routeClient.sessionManager().removeSession(session);
		super.channelInactive(ctx);
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) throws Exception {
		try {
			// Skips the length prefix that the sender writes, as in RouteClient.send.
			msg.skipBytes(4);
			byte type = msg.readByte();
			switch (type) {
			case RouteUtil.PKT_REG_RESP:
				handleRegResp(msg);
				break;
			case RouteUtil.PKT_KEY_SET:
				handleKeySetUpdated(msg);
				break;
			case RouteUtil.PKT_ROUTE:
				handleRoutePacket(ctx, msg);
				break;
			case RouteUtil.PKT_HEARTBEAT:
				LogUtil.debug("收到路由服心跳,id " + session.getId());
				break;
			default:
				LogUtil.error("未识别消息类型" + type);
			}
		} catch (Exception e) {
			LogUtil.error("路由连接处理消息异常", e);
		}
	}

	/**
	 * If a request's source key is not yet in this session's keys, it is added, so later
	 * getSession lookups for that key can pick this connection. Other packet types are logged and
	 * dropped, and a null packet is ignored.
	 */
	private void handleRoutePacket(ChannelHandlerContext ctx, ByteBuf msg) throws Exception {
		String key = RouteUtil.readString(msg);
		LogUtil.debug("接收到消息,id " + session.getId() + ",key " + key);
		Packet packet = RouteUtil.readPacket(msg);
		if (packet != null) {
			if (packet instanceof TransferPacket) {
				TransferPacket transferPacket = (TransferPacket) packet;
				transferPacket.setRouteClient(routeClient);
				if (transferPacket.isRequest()) {
					String sourceKey = transferPacket.getSourceKey();
					if (!session.getKeys().contains(sourceKey)) {
						RouteClientSession.ChangeSet changeSet = new RouteClientSession.ChangeSet();
						changeSet.add(sourceKey);
						routeClient.sessionManager().updateKeys(session, changeSet);
					}
				}
				ctx.fireChannelRead(packet);
			} else {
				LogUtil.error("未识别数据包类型" + packet);
			}
		}
	}

	/**
	 * The server sends its full key set; session.changeSet turns it into additions and removals,
	 * and a null result means nothing is applied.
	 */
	private void handleKeySetUpdated(ByteBuf msg) {
		Set<String> set = parseKeySet(msg);
		if (set != null) {
			RouteClientSession.ChangeSet changeSet = session.changeSet(set);
			if (changeSet != null) {
				routeClient.sessionManager().updateKeys(session, changeSet);
			}
		}
	}

	/**
	 * A true flag stops the manager's timer from resending registration and lets RouteClient.start
	 * finish waiting.
	 */
	private void handleRegResp(ByteBuf msg) {
		if (msg.readBoolean()) {
			session.setReg(true);
		} else {
			LogUtil.error("路由服注册失败,id " + session.getId());
		}
	}

	/**
	 * On write idle, a heartbeat is sent. On read idle, the channel is closed; channelInactive
	 * then removes the session, and the manager's timer connects that route id again.
	 */
	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
		if (evt instanceof IdleStateEvent) {
			IdleState state = ((IdleStateEvent) evt).state();
			if (state == IdleState.WRITER_IDLE) {
				LogUtil.debug("发送心跳到路由");
				RouteUtil.sendHeartBeat(ctx.channel());
			} else if (state == IdleState.READER_IDLE) {
				LogUtil.error("接收不到路由服心跳，断开连接");
				ctx.channel().close();
			}
		}
	}

	/**
	 * Reads an int count and then that many strings. If a string reads as null, the method returns
	 * an empty set rather than null. A count of 0 also gives an empty set.
	 */
	public Set<String> parseKeySet(ByteBuf mesg) {
		int size = mesg.readInt();
		if (size == 0) {
			return new HashSet<>();
		}
		Set<String> set = new HashSet<>(size);
		for (int i = 0; i < size; i++) {
			String text = RouteUtil.readString(mesg);
			if (text == null) {
				LogUtil.error("解析路由key set错误");
				set.clear();
				return set;
			}
			set.add(text);
		}
		return set;
	}
}
