/*
 * Serves one binary client connection. On connect it starts a once-a-second task that pushes the
 * current config version; a config request from the client is answered with the full version and
 * content. Idle events send heartbeats or close the connection. bindGame creates a new instance
 * per channel, so the scheduled task field belongs to one connection.
 */
package com.prirotor.server.config.server;

import com.prirotor.network.server.buffer.NewByteBuffer;
import com.prirotor.server.config.ConfigProtocol;
import com.prirotor.util.LogUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.io.IOException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ConfigServerHandler extends SimpleChannelInboundHandler<ByteBuf>{

	private ConfigServer configServer;
	private ScheduledFuture scheduledFuture;
	public ConfigServerHandler(ConfigServer configServer) {
		this.configServer = configServer;
	}
	@Override
	public void channelActive(final ChannelHandlerContext ctx) throws Exception {
		class SyncTask implements Runnable{
			@Override
			public void run() {
				try{
					// 13 bytes: 4 prefix + 1 protocol + 8 version; the prefix value 9 counts only
					// the body.
					ByteBuf buf = Unpooled.buffer(13);
					buf.writeInt(9);
					buf.writeByte(ConfigProtocol.SYNC_VERSION);
					buf.writeLong(configServer.getServerConfig().getVersion());
					ctx.channel().writeAndFlush(buf);
				}catch(Throwable cause){
					LogUtil.error("配置版本同步异常", cause);
				}
			}
		}
		// Runs on the channel's own event loop, starting immediately; cancelled in
		// channelInactive.
		scheduledFuture = ctx.executor().scheduleAtFixedRate(new SyncTask(), 0, 1, TimeUnit.SECONDS);
	}
	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		scheduledFuture.cancel(false);
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) throws Exception {
		// Heartbeats are read and ignored here; reading them still resets the 8-second reader-idle
		// timer.
		byte request = msg.readByte();
		if(request == ConfigProtocol.REQUEST_CONFIG){
			send(ctx.channel());
		}
	}
	
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		if(cause instanceof IOException) {
    	   LogUtil.error("连接断开");
		}else{
	       super.exceptionCaught(ctx, cause);    		   
		}
	}
	
	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
		if(evt instanceof IdleStateEvent){
			IdleStateEvent event = (IdleStateEvent)evt;
			IdleState state = event.state();
			
			if(state == IdleState.READER_IDLE){
				LogUtil.error("接收不到连接心跳，主动断开连接");
				ctx.channel().close();
			}else if(state == IdleState.WRITER_IDLE){
				ByteBuf buf = Unpooled.buffer();
				buf.writeInt(1);
				buf.writeByte(ConfigProtocol.HEART_BEAT);
				ctx.channel().writeAndFlush(buf);
			}
		}else{
			super.userEventTriggered(ctx, evt);
		}
		
	}
	
	private void send(Channel channel){
		ConfigServer.ServerConfig config = configServer.getServerConfig();
		ByteBuf buf = Unpooled.buffer();
		// Placeholder, since the final length is known only after the variable-length string is
		// written.
		buf.writeInt(-1);
		buf.writeByte(ConfigProtocol.RESPONSE_CONFIG);
		buf.writeLong(config.getVersion());
		NewByteBuffer byteBuffer = new NewByteBuffer(buf);
		byteBuffer.writeString(config.getContent());
		
		// overwrite the placeholder length prefix with the real frame length
		buf.markWriterIndex();
		// Excludes the prefix itself: with a string taking N bytes, the buffer holds 4+1+8+N bytes
		// and the prefix becomes 9+N.
		int length = buf.readableBytes()-4;
		buf.writerIndex(0).writeInt(length);
		// Restores the end position saved by the mark; otherwise the writer index would stay at 4
		// and only the prefix would be sent.
		buf.resetWriterIndex();
		channel.writeAndFlush(buf);
	}
}
