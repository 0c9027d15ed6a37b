package com.prirotor.util.backdoor.command.impl;

import com.prirotor.util.backdoor.BackdoorContext;
import com.prirotor.util.backdoor.command.AbstractCommand;
import com.prirotor.util.backdoor.command.CommandOption;
import com.prirotor.util.backdoor.command.ICommand;
import com.prirotor.util.backdoor.result.BackdoorResult;
import com.prirotor.util.backdoor.view.impl.NullView;

import java.util.List;

/**
 * <p>
 * 退出命令。
 * </p>
 * 
 */
public class QuitCommand extends AbstractCommand implements ICommand{
	
	private static final String CMD_QUIT = "@quit";

	public QuitCommand() {
		super(CMD_QUIT);
	}

	@Override
	public void exec(BackdoorContext context, List<CommandOption> options) {
		context.setLastCommandResult(new BackdoorResult(1, new NullView()));
	}
	
	@Override
    public String getCode() {
        return CMD_QUIT;
    }

}
