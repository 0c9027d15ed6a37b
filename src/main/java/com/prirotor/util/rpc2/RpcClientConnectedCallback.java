/*
 * Declares a one-method callback that is given a server id.
 */
package com.prirotor.util.rpc2;

/**
 * <b>功能</b>：连接建立连接后的回调<br>
 */
public interface RpcClientConnectedCallback {

	public void ontCalled(int serverId);
}
