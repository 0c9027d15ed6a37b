/*
 * Keeps the state shared by servers: a name fixed at construction, an ON/OFF flag that starts OFF,
 * a start time in milliseconds and a bootstrap config, while subclasses supply start and stop.
 */
package com.prirotor.bootstrap;

/**
 * 自定义服务器抽象类!
 */
public abstract class AbstractServer implements Server {

	/** 服务器关闭标识 */
	public static final byte OFF = 0;

	/** 服务器启动标识 */
	public static final byte ON = 1;

	/** 服务器启动时间 */
	private long startTimestamp;

	/** 服务器状态 */
	private byte state = OFF;

	/** 服务器名称 */
	private String name;

	/** 服务器配置对象 */
	private BootstrapConfig config;

	/**
	 * 构造函数
	 */
	public AbstractServer(String name) {
		this.name = name;
	}

	/**
	 * 更新服务器状态
	 * @param state
	 */
	private void setState(byte state) {
		// Only ON or OFF is stored and any other byte throws IllegalArgumentException, so isOn and
		// isOff always give opposite answers.
		switch (state) {
			case AbstractServer.OFF:
			case AbstractServer.ON:
				this.state = state;
				break;
			default:
				throw new IllegalArgumentException();
		}
	}

	@Override
	public void setOn() {
		setState(ON);
	}

	@Override
	public void setOff() {
		setState(OFF);
	}

	/**
	 * 配置服务器的开始时间
	 */
	public void setStartTimestamp() {
		// Wall-clock milliseconds; getStartTimestamp returns 0 until this is called.
		this.startTimestamp = System.currentTimeMillis();
	}

	/**
	 * @return the startTimestamp
	 */
	public long getStartTimestamp() {
		return startTimestamp;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isOn() {
		return state == ON;
	}

	@Override
	public boolean isOff() {
		return state == OFF;
	}

	/**
	 * @return the config
	 */
	public BootstrapConfig getConfig() {
		// Null until setConfig is called.
		return config;
	}

	/**
	 * @param config
	 *            the config to set
	 */
	public void setConfig(BootstrapConfig config) {
		this.config = config;
	}

}
