package com.prirotor.util.backdoor.command.impl;

import com.prirotor.util.backdoor.BackdoorContext;
import com.prirotor.util.backdoor.command.AbstractCommand;
import com.prirotor.util.backdoor.command.CommandOption;
import com.prirotor.util.backdoor.command.ICommand;
import com.prirotor.util.backdoor.result.BackdoorResult;
import com.prirotor.util.backdoor.view.impl.ErrorView;

import java.util.List;

/**
 * <p>
 * 未知命令, 显示输入的命令。
 * </p>
 */
public class ErroCommand extends AbstractCommand implements ICommand {

	private static final String CMD_ERRO = "@erro";

	public ErroCommand() {
		super(CMD_ERRO);
	}

	@Override
	public void exec(BackdoorContext context, List<CommandOption> options) {
		StringBuilder line = new StringBuilder();
		for (CommandOption option : options) {
			line.append(option).append(' ');
		}
		BackdoorResult result = new BackdoorResult(-1, new ErrorView());
		result.addRow("未知命令: " + line.toString().trim());
		context.setLastCommandResult(result);
	}
}
