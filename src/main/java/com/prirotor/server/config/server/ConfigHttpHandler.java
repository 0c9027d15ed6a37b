package com.prirotor.server.config.server;

import com.prirotor.util.LogUtil;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.CharsetUtil;

/**
 * GM端口: 每个HTTP请求重新加载配置文件, 回复新的配置版本
 */
public class ConfigHttpHandler extends SimpleChannelInboundHandler<HttpRequest> {
	private ConfigServer server;

	public ConfigHttpHandler(ConfigServer server) {
		this.server = server;
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, HttpRequest msg) throws Exception {
		HttpResponseStatus status = HttpResponseStatus.OK;
		String content;
		try {
			server.loadServerConfig();
			content = String.valueOf(server.getServerConfig().getVersion());
			LogUtil.info("重新加载配置成功,version:{}", content);
		} catch (Exception e) {
			LogUtil.error("重新加载配置失败", e);
			status = HttpResponseStatus.INTERNAL_SERVER_ERROR;
			content = "error";
		}
		FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status,
				Unpooled.copiedBuffer(content, CharsetUtil.UTF_8));
		response.headers().set(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
		ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
	}
}
