/*
 * Base class for an asynchronous route request that waits for a set number of responses, gathers
 * their packets and calls onCalled once, with true when the count reaches zero or false from the
 * timeout checker.
 */
package com.prirotor.server.route.client;

import com.prirotor.network.server.packet.Packet;

import java.util.LinkedList;
import java.util.List;

/**
 * 路由服回调方法
 */
public abstract class RouteCallback {
	//当前回调唯一id
	private int id;
	
	public RouteCallback() {}

	int getId() {
		return id;
	}
	void setId(int id) {
		this.id = id;
	}
	
	//消息异步回调
	private int number;
	private long timestamp;
	private List<Packet> packets = new LinkedList<>();
	
	void setNumber(int number) {
		this.number = number;
	}
	long getTimestamp() {
		return timestamp;
	}
	
	void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	void messageReceived(List<Packet> resp) {
		int cmp;
		synchronized (this) {
			if (resp != null) {
				packets.addAll(resp);
			}
			cmp = --number;//回调前保证不会被其他线程再次回调
		}
		// Only the call that brings number to exactly 0 completes; with number 2, the second
		// response sees 0, and any later response goes negative and is ignored.
		if (cmp == 0) {
			RouteCallback callback = CallbackManager.removeCallback(id);
			if (callback != null && callback == this) {
				this.onCalled(true, packets);
			}
		}
	}
	
	List<Packet> copyResponseList() {
		synchronized (this) {
			return new LinkedList<>(packets);
		}
	}

	/**
	 * @param result 是否成功
	 * @param responseList 服务器返回
	 */
	public abstract void onCalled(boolean result, List<Packet> responseList);

}
