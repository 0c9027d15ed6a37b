/*
 * Holds the process's single current server in a static field; until setServer is called, the name
 * reads as noServer.
 */
package com.prirotor.bootstrap;

public class ServerManager {
	private static AbstractServer server;

	public static String getServerName()
	{
		return server == null ? "noServer" : server.getName();
	}

	public static void setServer(AbstractServer server)
	{
		ServerManager.server = server;
	}

	public static AbstractServer getServer()
	{
		return server;
	}
}
