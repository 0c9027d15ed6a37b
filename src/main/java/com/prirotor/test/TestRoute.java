/*
 * Serves HTTP requests to /route, each of which runs one RouteClient exercise chosen by the
 * "method" query parameter. For most parameters only their presence matters: an absent "request"
 * or "callback" means null is passed to RouteClient. Every handled request ends in a single
 * plain-text reply (SUCCESS, FAIL or NOT_FOUND), after which the connection is closed. The nested
 * RouteRequest types each serialise one field, print when executed and call response(). The
 * callback types print whether the routed call succeeded.
 */
package com.prirotor.test;

import com.prirotor.network.server.buffer.NewByteBuffer;
import com.prirotor.network.server.packet.Packet;
import com.prirotor.network.server.packet.PacketManager;
import com.prirotor.server.route.client.OnlineRouteCallback;
import com.prirotor.server.route.client.RouteCallback;
import com.prirotor.server.route.client.RouteClient;
import com.prirotor.server.route.client.RouteRequest;
import com.prirotor.util.LogUtil;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TestRoute extends SimpleChannelInboundHandler<HttpRequest>{

	
	/**
	 * Set in channelActive and read by write(). It is valid because HttpServer creates one
	 * TestRoute per connection.
	 */
	ChannelHandlerContext ctx;

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		this.ctx = ctx;
	}
	
	
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
			throws Exception {
	}


	@Override
	protected void channelRead0(ChannelHandlerContext ctx, HttpRequest msg)
			throws Exception {
		// For example, "/route?method=send&key=null" gives the path "/route" and the parameters
		// {method:[send], key:[null]}.
		QueryStringDecoder queryStringDecoder = new QueryStringDecoder(msg.getUri());
		String path = queryStringDecoder.path();
		
		
		// The path is matched case-insensitively. Any other path is passed on down the pipeline
		// with no reply written here.
		if(!"/route".equalsIgnoreCase(path)){
			ctx.fireChannelRead(msg);
			return;
		}
		
		try {
			Map<String, List<String>> paramMap = queryStringDecoder.parameters();
			// When method is absent, get returns null, no branch matches, and the client receives
			// NOT_FOUND.
			String method = get("method", paramMap);
			
			if("broadcast".equals(method)){
				testBroadcast(get("request", paramMap), get("callback", paramMap), get("response", paramMap));
				
			}else if("send".equals(method)){
				testSend(get("request", paramMap), get("callback", paramMap), get("key", paramMap), get("response", paramMap));
				
			}else if("sendlist".equals(method)){
				testSendList(get("request", paramMap), get("callback", paramMap), get("key", paramMap), get("response", paramMap));
				
			}else if("sendtomain".equals(method)){
				testMain(get("id", paramMap), get("request", paramMap), get("callback", paramMap));
				
			}else if("sendtoclient".equals(method)){
				testClient(get("id", paramMap), get("request", paramMap), get("callback", paramMap));
				
			}else if("serialize".equals(method)){
				testSerialize();
				
			}else{
				write("NOT_FOUND");
				// Returning here skips the SUCCESS write, so only one response goes out on the
				// connection.
				return;
			}
				
			write("SUCCESS");
			
		} catch (Exception e) {
			LogUtil.error("路由测试失败", e);
			write("FAIL");
			return;
		}
	}
	
	
	/**
	 * Only the first value is used: for "?key=a&key=b" the result is "a", and an absent key gives
	 * null.
	 */
	String get(String key, Map<String, List<String>> mp){
		List<String> list = mp.get(key);
		return list == null? null: list.get(0);
	}
	
	//测试序列化回调
	void testSerialize() throws Exception{
		
		// i is incremented inside the constructor argument, so ids 1 to 1000 are sent in order and
		// the loop always ends, even when a send throws. The thread pauses 8 seconds after id 1,
		// and SUCCESS is written only after all 1000 sends.
		for(int i=0; i < 1000; ){
			try {
				RouteClient.instance().send(new IdRequest(++i), new TestCallback());
				if(i==1){
					Thread.sleep(8000);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * 发送到主服务器
	 * @param idStr  用户ID
	 * @param requestStr  请求对象
	 * @param callbackStr 回调对象
	 */
	void testMain(String idStr, String requestStr, String callbackStr) throws Exception{
		// A missing id becomes 0. The request and callback strings are not parsed, because any
		// value at all enables that object.
		long id = idStr == null ? 0 : Long.parseLong(idStr);
		RouteRequest request = requestStr == null ? null : new OnlineRequest(id);
		OnlineRouteCallback callback = callbackStr == null ? null : new OnlineCallback();
		
		RouteClient.instance().sendToMain(id, request, callback);
	}
	
	
	/**
	 * 发送至客户端
	 * @param idStr  用户ID
	 * @param requestStr  请求对象
	 * @param callbackStr 回调对象
	 */
	void testClient(String idStr, String requestStr, String callbackStr) throws Exception{
		long id = idStr == null ? 0 : Long.parseLong(idStr);
		
		// The packet class is looked up by type 37 and built through its String constructor. A
		// missing class or constructor throws, and the client gets FAIL.
		Packet packet = requestStr == null ? null : (Packet)PacketManager.get((short) 37).getConstructor(String.class).newInstance("test");
		OnlineRouteCallback callback = callbackStr == null ? null : new OnlineCallback();
		RouteClient.instance().sendToClient(id, packet, callback);
	}
	
	
	/**
	 * 广播消息
	 * @param requestStr  请求对象
	 * @param callbackStr 回调对象
	 * @param responsStr  response字段的值
	 */
	void testBroadcast(String requestStr,  String callbackStr, String responsStr) throws Exception{
		// response stays true unless the parameter is exactly "false", so an absent parameter also
		// gives true.
		RouteRequest request = requestStr == null ? null : new TestRequest(!"false".equals(responsStr));
		RouteCallback callback = callbackStr == null ? null : new TestCallback();
		
		RouteClient.instance().broadcast(request, callback);
	}
	
	
	/**
	 * 发送批量横向消息  
	 * @param requestStr  请求对象
	 * @param callbackStr 回调对象
	 * @param keyStr      临时serverKey 
	 * @param responsStr  response字段的值
	 */
	void testSendList(String requestStr,  String callbackStr, String keyStr, String responsStr) throws Exception{
		List<RouteRequest> request = requestStr == null ? null : new LinkedList<RouteRequest>();
		RouteCallback callback = callbackStr == null ? null : new TestCallback();
		
		if(request != null){
			// The key is "arena" unless the parameter is the literal text "null", in which case
			// the server key is set to null.
			String serverKey = (keyStr == null || !keyStr.equals("null")) ? "arena" : null;
			 
			RouteRequest routeRequest = new TestRequest(!"false".equals(responsStr));
			routeRequest.setServerKey(serverKey);
			request.add(routeRequest);
			
			
			routeRequest = new TestRequest(!"false".equals(responsStr));
			// The second request targets the first consumer key. An empty key list throws here,
			// which produces FAIL.
			routeRequest.setServerKey(RouteClient.instance().getConsumerKeys().get(0));
			request.add(routeRequest);
			
		}
		
		// When the request parameter is absent, send receives a null list.
		RouteClient.instance().send(request, callback);
	}
	
	
	/**
	 * 发送横向消息  
	 * @param requestStr  请求对象
	 * @param callbackStr 回调对象
	 * @param keyStr      临时serverKey 
	 * @param responsStr  response字段的值
	 */
	void testSend(String requestStr,  String callbackStr, String keyStr, String responsStr) throws Exception{
		RouteRequest request = requestStr == null ? null : new TestRequest(!"false".equals(responsStr));
		RouteCallback callback = callbackStr == null ? null : new TestCallback();
		
		if(request != null){
			String serverKey = (keyStr == null || !keyStr.equals("null")) ? "arena" : null;
			request.setServerKey(serverKey);
		}
		
		RouteClient.instance().send(request, callback);
	}
	
	
	void write(String text) throws Exception{
		// getBytes uses the platform default charset. Content-Length is taken from the wrapped
		// buffer, so it matches the body's byte count.
		FullHttpResponse httpResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, Unpooled.wrappedBuffer(text.getBytes()));
		httpResponse.headers().set("Content-Type", "text/plain");
		httpResponse.headers().set("Content-Length", httpResponse.content().readableBytes());

		ChannelFuture f = ctx.writeAndFlush(httpResponse);
		// Closing after the write means each connection carries exactly one request/response
		// exchange.
		f.addListener(ChannelFutureListener.CLOSE);
	}
	
	
	
	public static class TestRequest extends RouteRequest{
		
		/**
		 * Defaults to true, so an instance built with the no-argument constructor replies unless
		 * readFromBuffer0 reads false.
		 */
		private boolean response=true;

		public TestRequest(){
		}
		
		public TestRequest(boolean response){
			this.response=response;
		}
		
		
		
		@Override
		public String defaultServerKey() {
			return null;
		}

		@Override
		public void writeToBuffer0(NewByteBuffer writer) {
			writer.writeBoolean(response);
		}

		@Override
		public void readFromBuffer0(NewByteBuffer reader) {
			this.response=reader.readBoolean();
		}

		/**
		 * Each of the three nested request types returns its own distinct type value.
		 */
		@Override
		public short getType() {
			return 17185;
		}

		@Override
		public void execPacket() {
			System.out.println("TestRequest execute");
			// With response false, execPacket prints but sends no reply.
			if(response)
				response();
		}
	}
	
	
	public static  class TestCallback extends RouteCallback{

		@Override
		public void onCalled(boolean result, List<Packet> temp) {
			if(result){
				System.out.println("请求回调成功");	
				for(Packet obj : temp){
					obj.execPacket();
				}
				
			}else{
				System.out.println("请求回调失败");
			}
		}
	}
	

	// 测试发送给客户端
	public  static class OnlineRequest extends RouteRequest{
	
		/**
		 * The role id; it is written and read as a single long.
		 */
		private long id;

		public OnlineRequest(){
		}
		
		public OnlineRequest(long id){
			this.id=id;
		}
		
		
		
		@Override
		public String defaultServerKey() {
			return null;
		}

		@Override
		public void writeToBuffer0(NewByteBuffer writer) {
			writer.writeLong(id);
		}

		@Override
		public void readFromBuffer0(NewByteBuffer reader) {
			this.id = reader.readLong();
		}

		@Override
		public short getType() {
			return 17186;
		}

		@Override
		public void execPacket() {
			// Builds the type-37 packet, pushes it to the role id, then replies. If any step
			// throws, the exception is printed and response() is not reached.
			try {
				System.out.println("OnlineRequest roleId："+id);
				Class clazz = PacketManager.get((short) 37);
				Packet t = (Packet)clazz.getConstructor(String.class).newInstance("test");
				PacketManager.send(id, t);
				response();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	

	public  static class OnlineCallback extends OnlineRouteCallback{

		@Override
		public void onCalled0(boolean isOnline, boolean result, List<Packet> temp) {
			// An offline player ends the callback early, and result is ignored.
			if(!isOnline){
				System.out.println("玩家不在线");
				return;
			}
				
			if(result){
				System.out.println("请求回调成功");	
			}else{
				System.out.println("请求回调失败");
			}
		}
	}
	

	public  static class IdRequest extends RouteRequest{

		/**
		 * Highest id executed so far, shared by every IdRequest in the process and read and
		 * written only under the IdRequest.class lock.
		 */
		public static Integer max = new Integer(0);	
		private int id;

		public IdRequest(){
		}
		
		public IdRequest(int id){
			this.id = id;
		}
		
		
		@Override
		public String defaultServerKey() {
			return "arena";
		}

		@Override
		public void writeToBuffer0(NewByteBuffer writer) {
			writer.writeInt(id);
		}

		@Override
		public void readFromBuffer0(NewByteBuffer reader) {
			this.id = reader.readInt();
		}

		
		@Override
		public short getType() {
			return 17187;
		}

		
		@Override
		public void execPacket() {
			// The reply goes out before the ordering check, so the check never delays it.
			response();
			synchronized(IdRequest.class){
				// For example, with arrivals 1, 2, 4, 3: at 3 the test 3 < 4 prints the
				// out-of-order message, and max stays 4.
				if(id < max) System.err.println("消息乱序");
				else max = id;
				// Resetting at 1000 lets the next 1000-request serialize run start its check from
				// 0.
				if(max == 1000){
					System.out.println("success");
					max = 0;	
				}
			}
		}
	}
}
