package com.prirotor.server.route.client;

import com.prirotor.network.server.packet.Packet;

import java.util.List;

/**
 * 判断在线的路由服方法
 */
public abstract class OnlineRouteCallback extends RouteCallback{
	@Override
	public final void onCalled(boolean result, List<Packet> responseList) {
		this.onCalled0(true, result, responseList);
	}

	/**
	 * @param isOnline 是否在线
	 * @param result 返回结果
	 * @param responseList 响应数据
	 */
	public abstract void onCalled0(boolean isOnline, boolean result, List<Packet> responseList);

}
