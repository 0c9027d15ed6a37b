package com.prirotor.util;

import com.prirotor.util.log.CoreLogger;

/**
 * 日志工具, 委托给{@link CoreLogger}
 */
public class LogUtil {

	/** 尚未初始化日志时初始化 */
	public static void init() {
		if (!CoreLogger.isInited()) {
			CoreLogger.init("server");
		}
	}

	public static void info(String msg, Object... args) {
		CoreLogger.info(msg, args);
	}

	public static void debug(String msg, Object... args) {
		CoreLogger.debug(msg, args);
	}

	public static void error(String msg, Object... args) {
		CoreLogger.error(msg, args);
	}
}
