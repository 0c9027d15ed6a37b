/*
 * Reads Redis connection settings from a Properties object or a properties file, and turns the
 * jedis.pool keys into a new JedisPoolConfig that falls back to built-in pool sizes when a key is
 * absent.
 */
package com.prirotor.util.db;

import com.prirotor.util.log.CoreLogger;

import java.io.FileInputStream;
import java.util.Properties;

import redis.clients.jedis.JedisPoolConfig;

/**
 * Jedis连接池配置
 */
public class JedisConfig {
	private Properties configs;
	
	/**
	 * 构造一个配置
	 * @param properties
	 */
	public JedisConfig(Properties properties) {
		// The passed properties become the defaults of an empty table, so lookups fall through to
		// them instead of copying them.
		configs = new Properties(properties);
	}
	
	/**
	 * 构造一个配置
	 * @param filePath 配置文件路径
	 */
	public JedisConfig(String filePath) {
		configs = new Properties();
		load(filePath);
    }
	
	/**
	 * 加载配置文件
	 * @param filePath
	 */
	private void load(String filePath) {
        try (FileInputStream fis = new FileInputStream(filePath)) {
            configs.load(fis);
        } catch (Exception e) {
        	CoreLogger.error("读取Jedis配置文件出错", e);
        	// A missing or unreadable file is logged and rethrown, so the constructor fails rather
        	// than leaving an empty configuration.
        	throw new IllegalStateException("读取Jedis配置文件出错:" + filePath, e);
        }
	}

	/**
	 * 获得IP配置
	 * @return IP地址
	 */
	public String getRedisIp() {
        return configs.getProperty("redis.ip");
    }
	
	/**
	 * 获得端口配置
	 * @return 端口
	 */
    public int getRedisPort() {
        String port = configs.getProperty("redis.port");
        // redis.port must be present and numeric, or trim or parseInt throws.
        return Integer.parseInt(port.trim());
    }
    
    /**
     * 获得配置
     * @param key
     * @param defaultVal
     * @return
     */
    public String get(String key, String defaultVal) {
    	return configs.getProperty(key, defaultVal).trim();
    }
    
    /**
     * 返回新创建的池配置
     * @return 池配置
     */
    public JedisPoolConfig newPoolConfig() {
        JedisPoolConfig poolConfig = new JedisPoolConfig();

        // With no jedis.pool.maxActive key, the default "50" gives maxTotal 50; a value such as "
        // 20 " is trimmed by get before parsing.
        poolConfig.setMaxTotal(Integer.parseInt(this.get("jedis.pool.maxActive", "50")));
        poolConfig.setMaxIdle(Integer.parseInt(this.get("jedis.pool.maxIdle", "10")));
        poolConfig.setMaxWaitMillis(Long.parseLong(this.get("jedis.pool.maxWaitMillis", "2000")));
        
        return poolConfig;
    }
}
