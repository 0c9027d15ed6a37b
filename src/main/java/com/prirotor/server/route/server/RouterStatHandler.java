/*
 * Counts outbound bytes per session: each write looks up the RouterSession attached to the
 * channel, adds the message's readable byte count to its output statistic, and then forwards the
 * write unchanged.
 */
package com.prirotor.server.route.server;

import com.prirotor.util.LogUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;

/**
 * 统计RouterSession的出口流量
 */
public class RouterStatHandler extends ChannelOutboundHandlerAdapter {

    private AttributeKey<RouterSession> sessionAttributeKey = AttributeKey.valueOf("RouteServerSession");

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        Attribute<RouterSession> sessionAttribute = ctx.channel().attr(sessionAttributeKey);
        RouterSession serverSession = sessionAttribute.get();

        if (serverSession == null) {
            LogUtil.error("找不到session");
        } else {
            // Measured before calling super.write, because once the buffer is passed downstream it
            // may be released; this assumes every outbound message on this channel is a ByteBuf.
            serverSession.getOutputStat().add(((ByteBuf) msg).readableBytes());
        }

        super.write(ctx, msg, promise);
    }
}
