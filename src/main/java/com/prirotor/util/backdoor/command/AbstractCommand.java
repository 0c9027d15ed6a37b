package com.prirotor.util.backdoor.command;

/**
 * 命令基类, 保存命令代码
 */
public abstract class AbstractCommand implements ICommand {
	private final String code;

	public AbstractCommand(String code) {
		this.code = code;
	}

	@Override
	public String getCode() {
		return code;
	}
}
