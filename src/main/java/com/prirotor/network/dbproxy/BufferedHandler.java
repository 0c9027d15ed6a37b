package com.prirotor.network.dbproxy;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.CompositeByteBuf;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.io.IOException;

/**
 * 消息缓冲IdleState
 */
public class BufferedHandler extends ChannelDuplexHandler{

    private CompositeByteBuf buf=null;
    
    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if(evt instanceof IdleStateEvent){
            IdleStateEvent e = (IdleStateEvent)evt;
            if(e.state()== IdleState.WRITER_IDLE && buf != null){
                ctx.write(buf);
                ctx.flush();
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
        }
        ByteBuf inbuf = (ByteBuf)msg;
        buf.addComponent(inbuf);
        buf.writerIndex(buf.writerIndex()+inbuf.readableBytes());   // 更新下标记

        if(buf.numComponents() == 128){
            ctx.write(buf);
            ctx.flush();
            buf=null;
        }
    }
    
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        if(cause instanceof IOException)
            return;
        cause.printStackTrace();
    }
}
