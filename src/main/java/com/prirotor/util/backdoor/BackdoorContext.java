package com.prirotor.util.backdoor;

import com.prirotor.util.backdoor.result.BackdoorResult;

/**
 * 一行命令执行的上下文, 保存上一个命令的结果供管道中下一个命令使用
 */
public class BackdoorContext {
	private BackdoorResult lastCommandResult;

	public BackdoorResult getLastCommandResult() {
		return lastCommandResult;
	}

	public void setLastCommandResult(BackdoorResult lastCommandResult) {
		this.lastCommandResult = lastCommandResult;
	}
}
