/*
 * Starts one game server process: the first argument names the config used for logging and
 * loading, startup time is logged, and any startup failure exits with status 1.
 */
package com.prirotor;

import com.prirotor.bootstrap.GameBootstrap;
import com.prirotor.bootstrap.ServerManager;
import com.prirotor.util.log.CoreLogger;

public class Main {
	
	public static void main(String[] args) throws Exception {
		long st = System.currentTimeMillis();
		// Empty when no argument is given, which loadConfig turns into the default "server"
		// config.
		String parString="";
		if(args!=null && args.length>0)
			parString = args[0];
		CoreLogger.init(parString);
		GameBootstrap bootstrap = new GameBootstrap();
		try {
			bootstrap.loadConfig(parString);
			bootstrap.start();
			
			long et = System.currentTimeMillis();
			CoreLogger.info("服务器[{}]启动成功, 耗时: {}ms", 
					ServerManager.getServerName(), (et - st));
		} catch (Exception e) {
			CoreLogger.error("服务器启动失败", e);
			System.exit(1);
		}
	}
}
