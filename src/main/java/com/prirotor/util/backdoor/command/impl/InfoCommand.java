package com.prirotor.util.backdoor.command.impl;

import com.prirotor.bootstrap.AbstractServer;
import com.prirotor.bootstrap.ServerManager;
import com.prirotor.util.backdoor.BackdoorContext;
import com.prirotor.util.backdoor.command.AbstractCommand;
import com.prirotor.util.backdoor.command.CommandOption;
import com.prirotor.util.backdoor.command.ICommand;
import com.prirotor.util.backdoor.result.BackdoorResult;
import com.prirotor.util.backdoor.view.impl.KeyValueView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * <p>
 * 服务器信息: 名称, 启动时间, 运行时长, 内存, 线程数。
 * </p>
 */
public class InfoCommand extends AbstractCommand implements ICommand {

	private static final String CMD_INFO = "@info";

	public InfoCommand() {
		super(CMD_INFO);
	}

	@Override
	public void exec(BackdoorContext context, List<CommandOption> options) {
		AbstractServer server = ServerManager.getServer();
		long start = server == null ? 0 : server.getStartTimestamp();
		Runtime runtime = Runtime.getRuntime();
		BackdoorResult result = new BackdoorResult(0, new KeyValueView());
		result.addRow("server.name", ServerManager.getServerName());
		result.addRow("server.start", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(start)));
		result.addRow("server.uptime", (System.currentTimeMillis() - start) / 1000 + "s");
		result.addRow("memory.used", (runtime.totalMemory() - runtime.freeMemory()) / 1024 / 1024 + "M");
		result.addRow("memory.total", runtime.totalMemory() / 1024 / 1024 + "M");
		result.addRow("memory.max", runtime.maxMemory() / 1024 / 1024 + "M");
		result.addRow("threads", Thread.activeCount());
		context.setLastCommandResult(result);
	}
}
