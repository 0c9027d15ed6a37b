package com.prirotor.util.backdoor.command.pipeline;

import com.prirotor.util.backdoor.BackdoorContext;
import com.prirotor.util.backdoor.command.CommandOption;
import com.prirotor.util.backdoor.command.ICommand;

import java.util.List;

/**
 * 管道中的一个命令, 执行后交给下一个命令
 */
public class CommandPipelineElement {
	private final ICommand command;
	private final List<CommandOption> options;
	private final CommandPipelineElement next;

	public CommandPipelineElement(ICommand command, List<CommandOption> options, CommandPipelineElement next) {
		this.command = command;
		this.options = options;
		this.next = next;
	}

	public void exec(BackdoorContext context) {
		command.exec(context, options);
		if (next != null) {
			next.exec(context);
		}
	}
}
