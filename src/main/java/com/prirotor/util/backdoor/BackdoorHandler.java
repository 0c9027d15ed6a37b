package com.prirotor.util.backdoor;

import com.prirotor.util.LogUtil;
import com.prirotor.util.backdoor.command.CommandFactory;
import com.prirotor.util.backdoor.command.CommandOption;
import com.prirotor.util.backdoor.command.ICommand;
import com.prirotor.util.backdoor.command.pipeline.CommandPipeline;
import com.prirotor.util.backdoor.command.pipeline.CommandPipelineElement;
import com.prirotor.util.backdoor.result.BackdoorResult;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 后门控制台: 一行是以|分隔的命令管道, 每段第一个词是命令, 其余是参数, 回写最后一个命令结果的视图
 */
public class BackdoorHandler extends SimpleChannelInboundHandler<String> {

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, String line) throws Exception {
		BackdoorContext context = new BackdoorContext();
		parse(line).exec(context);
		BackdoorResult result = context.getLastCommandResult();
		if (result.getCode() == 1) {
			ctx.close();
			return;
		}
		String view = result.getView().getDisplayedView();
		if (!view.isEmpty()) {
			ctx.writeAndFlush(view + "\n");
		}
	}

	private CommandPipeline parse(String line) {
		String[] parts = line.split("\\|");
		CommandPipelineElement next = null;
		for (int i = parts.length - 1; i >= 0; i--) {
			String[] words = parts[i].trim().split("\\s+");
			ICommand command = CommandFactory.parseCommand(words[0]);
			List<CommandOption> options = new ArrayList<>();
			// 未识别的命令词也作为参数交给命令
			for (int w = command.getCode().equals(words[0]) ? 1 : 0; w < words.length; w++) {
				options.add(new CommandOption(words[w]));
			}
			next = new CommandPipelineElement(command, options, next);
		}
		return new CommandPipeline(next);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		if (!(cause instanceof IOException)) {
			LogUtil.error("后门命令执行异常", cause);
		}
		ctx.close();
	}
}
