package com.prirotor.server.db.client.mysql;

import java.util.List;
import java.util.Properties;

/**
 * 一个mysql数据源的配置(Gson读取), dbKeys为使用此数据源的库标识
 */
public class MysqlDbConfig {
	private List<String> dbKeys;
	private String threadNum;
	private String dbName;
	private String url;
	private String username;
	private String password;

	public List<String> getDbKeys() {
		return dbKeys;
	}

	public String getThreadNum() {
		return threadNum;
	}

	public String getDbName() {
		return dbName;
	}

	/**
	 * @return DruidDataSourceFactory使用的配置
	 */
	public Properties toProperties() {
		Properties p = new Properties();
		p.setProperty("url", url);
		p.setProperty("username", username);
		p.setProperty("password", password == null ? "" : password);
		return p;
	}
}
