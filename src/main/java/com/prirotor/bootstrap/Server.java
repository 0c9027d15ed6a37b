package com.prirotor.bootstrap;

/**
 * 接口类,定义服务器的开启,关闭的基本管理接口 定义接口,做到让其他包中的类和核心包中的类保持低耦合程度!
 */
public interface Server {

	/**
	 * 启动服务器功能
	 */
	public void start() throws Exception;

	/**
	 * 关闭服务器功能
	 */
	public void stop();

	/**
	 * @return Server的名字
	 */
	public String getName();

	/**
	 * 配置服务器为开启状态(已启动)
	 */
	public void setOn();

	/**
	 * @return 服务器是否开放
	 */
	public boolean isOn();

	/**
	 * 设置服务器状态为关闭状态(已关闭)
	 */
	public void setOff();

	/**
	 * @return 服务器是否关闭
	 */
	public boolean isOff();
}
