/*
 * Per-connection Netty handler of the route server. Each channel gets a RouterSession when it
 * becomes active; the session is stored as a channel attribute and logged every minute. Each
 * inbound frame starts with a 4-byte length, which is skipped, then a type byte chooses the
 * action. Register claims keys in the shared map, route forwards the whole frame unchanged to the
 * session owning a key, and heartbeat is only logged. Idle events close silent connections or send
 * heartbeats, and closing removes the session's keys from the map.
 */
package com.prirotor.server.route.server;

import com.prirotor.server.route.RouteUtil;
import com.prirotor.util.LogUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.TooLongFrameException;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;
import io.netty.util.ReferenceCountUtil;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class RouterHandler extends SimpleChannelInboundHandler<ByteBuf> {
    /**
     * Set in channelActive, so each handler instance serves a single channel.
     */
    private RouterSession session;
    private ScheduledFuture scheduledFuture;
    private Logger logger = LogManager.getLogger("route");

    @Override
    public void channelActive(final ChannelHandlerContext ctx) throws Exception {
        session = new RouterSession(ctx.channel());
        attrSessionToChannel(session, ctx.channel());
        // A final copy for the anonymous task, fixed to this channel's session.
        final RouterSession scheduleSession = session;
        // 1分钟刷入日志
        scheduledFuture = ctx.executor().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                RouterSession.Stat inStat = scheduleSession.getInputStat();
                RouterSession.Stat outStat = scheduleSession.getOutputStat();
                logger.info(scheduleSession +
                        " inNum " + inStat.getPerNum() + " inSize " + inStat.getPerSize() + " totalInNum " + inStat.getTotalNum() + " totalInSize " + inStat.getTotalSize() +
                        " outNum " + outStat.getPerNum() + " outSize " + outStat.getPerSize() + " totalOutNum " + outStat.getTotalNum() + " totalOutSize " + outStat.getTotalSize());
                inStat.clear();
                outStat.clear();
            }
        }, 60, 60, TimeUnit.SECONDS);

        super.channelActive(ctx);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, ByteBuf obj) throws Exception {
        try {
            // Counts the whole frame, including the length prefix and type byte.
            session.getInputStat().add(obj.readableBytes());
            // 长度
            obj.skipBytes(4);
            byte type = obj.readByte();
            switch (type) {
                case RouteUtil.PKT_ROUTE:
                    route(obj);
                    break;
                case RouteUtil.PKT_REG_REQ:
                    register(obj);
                    break;
                case RouteUtil.PKT_HEARTBEAT:
                    LogUtil.debug("收到心跳," + session);
                    break;
                // Unknown types are only logged and the connection stays open.
                default:
                    LogUtil.error("无法识别消息类型," + type);
            }
        } catch (Exception e) {
            LogUtil.error("路由连接处理消息异常", e);
        }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            IdleState state = ((IdleStateEvent) evt).state();
            // Read idle closes the channel, which triggers the key cleanup in channelInactive;
            // write idle sends a heartbeat instead.
            if (state == IdleState.READER_IDLE) {
                LogUtil.error("连接空闲超出限制时间,自动断开," + session);
                ctx.close();
            } else if (state == IdleState.WRITER_IDLE) {
                LogUtil.debug("连接发送心跳," + session);
                RouteUtil.sendHeartBeat(ctx.channel());
            }
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // Unregistering first makes route() reject this session even while map entries still point
        // at it.
        session.setRegistered(false);
        for (String s : session.getKeySet()) {
            // Two-argument remove deletes a key only while it still maps to this session, so a key
            // another connection has claimed stays intact.
            RouterSessionManager.getSessionMap().remove(s, session);
        }
        // Passing false lets a log run already in progress finish instead of being interrupted.
        scheduledFuture.cancel(false);
        LogUtil.error("连接断开," + session);
        super.channelInactive(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // IOExceptions are swallowed here; an over-long frame closes the connection; anything else
        // goes to the default handling.
        if (cause instanceof IOException) {
            return;
        }
        if (cause instanceof TooLongFrameException) {
            ctx.close();
            return;
        }
        super.exceptionCaught(ctx, cause);
    }

    // 注册连接,消息类型:2
    private void register(ByteBuf buffer) {
        // 同一个连接断线重连不需要再次注册
        if (session.isRegistered() == true) {
            sendRegisterResp(true);
            return;
        }
        Set<String> topics = session.getKeySet();
        int size = buffer.readInt();
        // A non-positive count is only logged: the loop adds nothing, and if the key set is empty
        // the conflict check finds nothing, so registration still succeeds.
        if (size <= 0) {
            LogUtil.error("连接注册key读取key null");
        }
        // Keys go into the session's own set before the check; on failure the set is cleared so a
        // later register can try again.
        for (int t = size; t > 0; t--) {
            topics.add(RouteUtil.readString(buffer));
        }
        boolean success = true;
        // The class-wide lock makes check-then-put atomic across all handlers, so two connections
        // cannot both claim a free key between containsKey and put.
        synchronized (RouterHandler.class) {
            ConcurrentMap<String, RouterSession> sessions = RouterSessionManager.getSessionMap();
            for (String topic : topics) {
                // All or nothing: for keys {a, b} with b already held elsewhere, neither is
                // registered and the reply is false.
                if (sessions.containsKey(topic)) {
                    LogUtil.error("key已被其他连接注册key," + topic + " " + session);
                    success = false;
                    break;
                }
            }
            if (success) {
                LogUtil.info("连接注册成功," + session);
                session.setRegistered(true);
                for (String topic : topics) {
                    sessions.put(topic, session);
                }
            } else {
                topics.clear();
            }
        }
        sendRegisterResp(success);
    }

    // 路由消息
    private void route(ByteBuf buffer) {
        String key = RouteUtil.readString(buffer);
        // When readString yields null, nothing is forwarded or logged.
        if (key != null) {
            RouterSession targetSession = RouterSessionManager.getSessionMap().get(key);
            if (targetSession == null || targetSession.isRegistered() == false) {
                LogUtil.error("找不到连接,消息发送失败key," + key);
                return;
            }
            Channel channel = targetSession.getChannel();
            if (!channel.isActive()) {
                LogUtil.error("连接断开,消息发送失败key," + key);
            } else {
                // isWritable turns false once the outbound buffer passes the channel's high water
                // mark; the message is then dropped, not queued.
                if (channel.isWritable()) {
                    // Rewinding to 0 forwards the frame as received: length, type, key and body.
                    buffer.readerIndex(0);
                    try {
                        // SimpleChannelInboundHandler releases the message after channelRead0
                        // returns, so the extra reference keeps it alive until the write releases
                        // it.
                        buffer.retain();
                        channel.writeAndFlush(buffer);
                    } catch (Exception e) {
                        LogUtil.error("发送消息异常", e);
                        // If the write threw while the extra reference is still held, it is
                        // dropped here so the buffer is not leaked.
                        if (buffer.refCnt() > 1) {
                            LogUtil.error("ByteBuf内存没有被释放,主动释放内存,引用个数," + buffer.refCnt());
                            ReferenceCountUtil.release(buffer);
                        }
                    }
                } else {
                    LogUtil.error("连接不可写,消息发送失败key," + key);
                }
            }
        }
    }

    // 注册反馈消息
    private void sendRegisterResp(boolean success) {
        // Six bytes: length 2 (type byte plus boolean, the prefix excluded as in newKeySetBuf),
        // the type, then the result.
        ByteBuf buffer = Unpooled.buffer(6);
        buffer.writeInt(2);
        buffer.writeByte(RouteUtil.PKT_REG_RESP);
        buffer.writeBoolean(success);
        session.getChannel().writeAndFlush(buffer);

    }

    // SessionManager 缓存对象
    private void attrSessionToChannel(RouterSession session, Channel channel) {
        // valueOf returns the same key for the same name, so the session is readable from the
        // channel under "RouteServerSession".
        AttributeKey<RouterSession> sessionAttributeKey = AttributeKey.valueOf("RouteServerSession");
        Attribute<RouterSession> sessionAttribute = channel.attr(sessionAttributeKey);
        sessionAttribute.set(session);
    }

}
