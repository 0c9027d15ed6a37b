/*
 * Turns a named config into one running server. loadConfig must run before start, which reads the
 * server type, picks the matching server class, registers it with ServerManager, starts it, marks
 * it on and installs a JVM shutdown hook. The type is also kept in a static field so other code
 * can read it through getServerType.
 */
package com.prirotor.bootstrap;

import com.prirotor.server.common.CommonServer;
import com.prirotor.server.config.server.ConfigServer;
import com.prirotor.server.db.DbServer;
import com.prirotor.server.fight.MultiServer;
import com.prirotor.server.login2.LoginServer2;
import com.prirotor.server.main.MainServer;
import com.prirotor.server.proxy.weaknetwork.NetProxy;
import com.prirotor.util.log.CoreLogger;

import java.io.IOException;

/**
 * 服务器引导类
 */
public class GameBootstrap {
	// 服务器配置参数
	private BootstrapConfig config;

	// 服务器类型
	private static String serverType = "";
	/**
	 * 加载配置
	 * 
	 * @throws IOException
	 */
	public void loadConfig(String server) throws IOException {
		// A null or empty name falls back to the default config, so running without an argument
		// loads "server".
		if(server==null|| server.equals("")) {
			server = "server";//默认为server配置文件
		}
		
		config = new BootstrapConfig(server);
	}

	/**
	 * 启动服务器
	 * 
	 * @throws Exception
	 */
	public void start() throws Exception {
		CoreLogger.info("正在启动服务[{}]...", config.getServerName());
		// This local shadows the static field, so setServerType is what stores the type for
		// getServerType.
		String serverType = config.getServerType();
		setServerType(serverType);// 配置服务器类型!
		AbstractServer server;
		// 配置基本服务器
		switch (serverType) {
		case "mainServer": {// 运行服务器

			server = new MainServer(config);
			break;
		} case "common": {// 功能服务器
			server = new CommonServer(config);
			break;
		} 
		case "route": {// 路由服务器
			server = new com.prirotor.server.route.server.Router();
			break;
		} 
		case "connector": {// 连接器服务器
			server = new com.prirotor.server.connector.Connector(config);
			break;
		} 
		case "configer": {// 配置服务器
			server = new ConfigServer(config);
			break;
		} 
		case "net": {// 网络代理服务器
			server = new NetProxy();
			break;
		}
		case "login": {// 登录服务器
			server = new LoginServer2();
			break;
		}
		case "db": {// 数据同步服务器
			server = new DbServer();
			break;
		}
		// Every type from here down to camp builds a MultiServer from the same config, so these
		// names share one server class.
		case "fightServer":
		{
			server = new MultiServer(config);
			break;
		}
		case "loottreasure":
		{
			server = new MultiServer(config);
			break;
		}
		case "multi":
		{
			server = new MultiServer(config);
			break;
		}
		case "rmchat":
		{
			server = new MultiServer(config);
			break;
		}
		case "fightmanager":
		{
			server = new MultiServer(config);
			break;
		}
		case "fightmanager1":
		{
			server = new MultiServer(config);
			break;
		}
		case "payserver":
		{
			server = new MultiServer(config);
			break;
		}
		case "payserver1":
		{
			server = new MultiServer(config);
			break;
		}
		case "familywar":
		{
			server = new MultiServer(config);
			break;
		}
		
		case "skyrank" :
		{
			server = new MultiServer(config);  
			break;
		}
		case "daily5v5" :
		{
			server = new MultiServer(config);
			break;
		}
		case "camp" :
		{
			server = new MultiServer(config);
			break;
		}
		// An unknown type stops startup before any server is registered, and Main then exits.
		default:
			throw new RuntimeException("配置错误");
		}
		// Registered before start so getServerName reports this server instead of noServer from
		// here on.
		ServerManager.setServer(server);
		// 启动服务器
		server.start();
		// 设置为开启状态
		server.setOn();
		// 添加服务器关闭钩子函数
		addShutdownHook(server);
	}

	/**
	 * JVM系统关闭时,将执行JVM钩子
	 * 
	 * @param server
	 */
	public static void addShutdownHook(Server server) {
		// The hook is only added after start and setOn succeed, so a failed startup installs none.
		Runtime.getRuntime().addShutdownHook(new ShutdownHookThread(server));
	}
	
	public static String getServerType() {
		return serverType;
	}

	public static void setServerType(String serverType) {
		GameBootstrap.serverType = serverType;
	}
		

}
