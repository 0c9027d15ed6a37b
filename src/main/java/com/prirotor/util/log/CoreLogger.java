package com.prirotor.util.log;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

import java.io.IOException;

/**
 * 核心日志, 配置log4j(控制台和logs/<name>.log), 消息中的{}按顺序填入参数
 */
public class CoreLogger {
	private static final String PATTERN = "%d{yyyy-MM-dd HH:mm:ss.SSS} [%t] %-5p %c - %m%n";
	private static volatile boolean inited = false;
	private static Logger logger = LogManager.getLogger("core");

	public static synchronized void init(String name) {
		if (inited) {
			return;
		}
		inited = true;
		if (name == null || name.trim().isEmpty()) {
			name = "server";
		}
		Logger root = LogManager.getRootLogger();
		root.removeAllAppenders();
		root.setLevel(Level.INFO);
		PatternLayout layout = new PatternLayout(PATTERN);
		root.addAppender(new ConsoleAppender(layout));
		try {
			root.addAppender(new DailyRollingFileAppender(layout, "logs/" + name + ".log", "'.'yyyy-MM-dd"));
		} catch (IOException e) {
			root.error("日志文件创建失败", e);
		}
	}

	public static boolean isInited() {
		return inited;
	}

	public static void info(String msg, Object... args) {
		if (logger.isInfoEnabled()) {
			logger.info(format(msg, args), cause(args));
		}
	}

	public static void debug(String msg, Object... args) {
		if (logger.isDebugEnabled()) {
			logger.debug(format(msg, args), cause(args));
		}
	}

	public static void error(String msg, Object... args) {
		logger.error(format(msg, args), cause(args));
	}

	/** 最后一个参数是异常时作为日志原因 */
	private static Throwable cause(Object[] args) {
		if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
			return (Throwable) args[args.length - 1];
		}
		return null;
	}

	private static String format(String msg, Object[] args) {
		if (msg == null || args == null || args.length == 0) {
			return msg;
		}
		StringBuilder sb = new StringBuilder();
		int start = 0, i = 0, pos;
		while (i < args.length && (pos = msg.indexOf("{}", start)) >= 0) {
			sb.append(msg, start, pos).append(args[i++]);
			start = pos + 2;
		}
		return sb.append(msg.substring(start)).toString();
	}
}
