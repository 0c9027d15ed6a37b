/*
 * 替身(stand-in): 登录服务不在本仓库的源码中, 这里不重建它。
 * 这个类只让类型为login的服务器能启动和停止, 不提供任何登录功能。
 */
package com.prirotor.server.login2;

import com.prirotor.bootstrap.AbstractServer;
import com.prirotor.util.LogUtil;

public class LoginServer2 extends AbstractServer {

	public LoginServer2() {
		super("login");
	}

	@Override
	public void start() throws Exception {
		LogUtil.init();
		setStartTimestamp();
		LogUtil.info("登录服替身已启动, 不提供登录服务");
	}

	@Override
	public void stop() {
		LogUtil.info("登录服替身已停止");
	}
}
