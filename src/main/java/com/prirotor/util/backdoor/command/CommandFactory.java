package com.prirotor.util.backdoor.command;

import com.prirotor.util.backdoor.command.impl.ErroCommand;
import com.prirotor.util.backdoor.command.impl.GrepCommand;
import com.prirotor.util.backdoor.command.impl.InfoCommand;
import com.prirotor.util.backdoor.command.impl.LoopCommand;
import com.prirotor.util.backdoor.command.impl.NullCommand;
import com.prirotor.util.backdoor.command.impl.QuitCommand;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * CommandFactory类负责将输入的命令分析为可执行的命令对象。
 * </p>
 * 
 */
public class CommandFactory {
	private static Map<String, ICommand> commandsMap = new HashMap<String, ICommand>();

	static {
		// 初始化命令集合
		register(new QuitCommand());
        register(new GrepCommand());
        register(new LoopCommand());
        register(new InfoCommand());
        register(new NullCommand());
        register(new ErroCommand());
	}
	
	public static void register(ICommand cmd) {
		commandsMap.put(cmd.getCode(), cmd);
	}

	/**
	 * @param command
	 * @return 若没找到相应的Command,则返回一个ErroCommand
	 */
	public static ICommand parseCommand(String command) {
		ICommand cmd = commandsMap.get(command.trim());
		if (null != cmd) {
			return commandsMap.get(command.trim());
		}
		return commandsMap.get("@erro");
	}
}
