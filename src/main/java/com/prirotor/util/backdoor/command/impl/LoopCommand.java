package com.prirotor.util.backdoor.command.impl;

import com.prirotor.util.backdoor.BackdoorContext;
import com.prirotor.util.backdoor.command.AbstractCommand;
import com.prirotor.util.backdoor.command.CommandFactory;
import com.prirotor.util.backdoor.command.CommandOption;
import com.prirotor.util.backdoor.command.ICommand;
import com.prirotor.util.backdoor.result.BackdoorResult;
import com.prirotor.util.backdoor.view.impl.ErrorView;
import com.prirotor.util.backdoor.view.impl.NoTitleView;

import java.util.List;

/**
 * <p>
 * 重复执行一个命令N次, 显示每次的结果: @loop N 命令 参数...
 * </p>
 */
public class LoopCommand extends AbstractCommand implements ICommand {

	private static final String CMD_LOOP = "@loop";

	public LoopCommand() {
		super(CMD_LOOP);
	}

	@Override
	public void exec(BackdoorContext context, List<CommandOption> options) {
		if (options.size() < 2) {
			BackdoorResult error = new BackdoorResult(-1, new ErrorView());
			error.addRow("用法: @loop N 命令 参数...");
			context.setLastCommandResult(error);
			return;
		}
		int times = Integer.parseInt(options.get(0).getValue());
		String word = options.get(1).getValue();
		ICommand command = CommandFactory.parseCommand(word);
		// 未识别的命令词也作为参数交给命令
		List<CommandOption> commandOptions = options.subList(command.getCode().equals(word) ? 2 : 1, options.size());
		BackdoorResult result = new BackdoorResult(0, new NoTitleView());
		for (int i = 0; i < times; i++) {
			command.exec(context, commandOptions);
			result.addRow(context.getLastCommandResult().getView().getDisplayedView());
		}
		context.setLastCommandResult(result);
	}
}
