/*
 * Relative paths of the database proxy properties file and the database info XML file.
 */
package com.prirotor.util.db;

public class ConfigPath {

	/**
	 * 数据库代理层配置
	 */
	public static final String PROXY_PATH = "config/dbproxy/database_proxy.properties";
	/**
	 * 数据库信息配置
	 */
	public static final String DB_INFO_PATH = "config/db_info.xml";
}
