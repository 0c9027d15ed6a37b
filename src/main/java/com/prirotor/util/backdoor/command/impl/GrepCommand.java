package com.prirotor.util.backdoor.command.impl;

import com.prirotor.util.backdoor.BackdoorContext;
import com.prirotor.util.backdoor.command.AbstractCommand;
import com.prirotor.util.backdoor.command.CommandOption;
import com.prirotor.util.backdoor.command.ICommand;
import com.prirotor.util.backdoor.result.BackdoorResult;
import com.prirotor.util.backdoor.result.BackdoorRow;
import com.prirotor.util.backdoor.view.impl.NullView;

import java.util.List;

/**
 * <p>
 * 过滤上一个命令的结果, 只保留包含指定文本的行。
 * </p>
 */
public class GrepCommand extends AbstractCommand implements ICommand {

	private static final String CMD_GREP = "@grep";

	public GrepCommand() {
		super(CMD_GREP);
	}

	@Override
	public void exec(BackdoorContext context, List<CommandOption> options) {
		BackdoorResult last = context.getLastCommandResult();
		if (last == null) {
			context.setLastCommandResult(new BackdoorResult(0, new NullView()));
			return;
		}
		String text = options.isEmpty() ? "" : options.get(0).getValue();
		BackdoorResult result = new BackdoorResult(last.getCode(), last.getView());
		for (BackdoorRow row : last.getRows()) {
			Object[] values = new Object[row.size()];
			StringBuilder line = new StringBuilder();
			for (int i = 0; i < row.size(); i++) {
				values[i] = row.getCell(i).toString();
				line.append(values[i]).append(' ');
			}
			if (line.indexOf(text) >= 0) {
				result.addRow(values);
			}
		}
		context.setLastCommandResult(result);
	}
}
