/*
 * Gathers outbound ByteBuf messages into one composite buffer and writes them as one batch in
 * three cases: when 128 messages have gathered, when a writer-idle event arrives, or when the
 * channel is closed. Each message's promise is chained to one promise for the whole batch, so the
 * messages in a batch succeed or fail together. Flush calls are swallowed. If the connection drops
 * first, the pending batch is released and its promises are failed.
 */
package com.prirotor.network.dbproxy;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.CompositeByteBuf;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.concurrent.PromiseNotifier;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;

/**
 * 消息缓冲IdleState
 */
public class BufferedHandler extends ChannelDuplexHandler{

    /**
     * Null when nothing is pending; it is set together with bufPromise on the first write of a
     * batch.
     */
    private CompositeByteBuf buf=null;
    // 缓冲写出的结果, 转给其中每条消息的promise
    private ChannelPromise bufPromise;
    
    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if(evt instanceof IdleStateEvent){
            IdleStateEvent e = (IdleStateEvent)evt;
            if(e.state()== IdleState.WRITER_IDLE && buf != null){
                ctx.write(buf, bufPromise);
                ctx.flush();
                // Clearing the field hands the buffer to the next handler, and the next write
                // starts a new batch and promise.
                buf=null;
            }
        }
    }

    @Override
    public void flush(ChannelHandlerContext ctx) throws Exception {
        // 空实现,消息在写空闲事件或缓冲满时写出
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        if(buf==null) {
            // 缓存消息的数量可以根据实际情况调整
            buf = new CompositeByteBuf(ctx.alloc(),true,128);
            bufPromise = ctx.newPromise();
        }
        bufPromise.addListener(new PromiseNotifier<Void, ChannelFuture>(false, promise));
        ByteBuf inbuf = (ByteBuf)msg;
        buf.addComponent(inbuf);
        // addComponent without the increase flag leaves the writer index unchanged, so it is moved
        // by hand. For example, components of 10 and 20 bytes give writerIndex 30; without this
        // the composite would look empty.
        buf.writerIndex(buf.writerIndex()+inbuf.readableBytes());   // 更新下标记

        if(buf.numComponents() == 128){
            ctx.write(buf, bufPromise);
            ctx.flush();
            buf=null;
        }
    }

    @Override
    public void close(ChannelHandlerContext ctx, ChannelPromise promise) throws Exception {
        // 关闭前写出缓冲的消息
        if(buf != null){
            ctx.write(buf, bufPromise);
            ctx.flush();
            buf=null;
        }
        ctx.close(promise);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // 连接已断开, 缓冲的消息无法写出
        if(buf != null){
            buf.release();
            bufPromise.tryFailure(new ClosedChannelException());
            buf=null;
        }
        super.channelInactive(ctx);
    }
    
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        if(cause instanceof IOException)
            return;
        cause.printStackTrace();
    }
}
