package com.prirotor.util.backdoor.command;

/**
 * 命令的一个参数词
 */
public class CommandOption {
	private final String value;

	public CommandOption(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return value;
	}
}
