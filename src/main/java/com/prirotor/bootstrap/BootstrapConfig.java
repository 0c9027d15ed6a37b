package com.prirotor.bootstrap;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 服务器启动配置, 读取config/<name>.properties, 键为"分区.键"
 */
public class BootstrapConfig {
	private Map<String, Properties> props = new HashMap<>();

	public BootstrapConfig(String name) throws IOException {
		Properties all = new Properties();
		try (InputStreamReader reader = new InputStreamReader(new FileInputStream("config/" + name + ".properties"), "UTF-8")) {
			all.load(reader);
		}
		for (String key : all.stringPropertyNames()) {
			int dot = key.indexOf('.');
			String section = dot < 0 ? "" : key.substring(0, dot);
			Properties p = props.get(section);
			if (p == null) {
				p = new Properties();
				props.put(section, p);
			}
			p.setProperty(key.substring(dot + 1), all.getProperty(key).trim());
		}
	}

	public Map<String, Properties> getProps() {
		return props;
	}

	private String get(String key) {
		Properties server = props.get("server");
		return server == null ? null : server.getProperty(key);
	}

	public String getServerName() {
		return get("name");
	}

	public String getServerType() {
		return get("type");
	}

	public String getServerIp() {
		return get("ip");
	}

	public int getServerPort() {
		return Integer.parseInt(get("port"));
	}

	public int getGmPort() {
		return Integer.parseInt(get("gmPort"));
	}

	public String getBusinessName() {
		return get("business");
	}
}
