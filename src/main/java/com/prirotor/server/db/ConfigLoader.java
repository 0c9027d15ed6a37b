/*
 * Reads JSON files through FileUtil.readFile and maps them with Gson into MySQL, Redis and Jedis
 * pool settings. The MySQL loader wants a top-level array and yields one config per element; the
 * other two map a whole file onto one object.
 */
package com.prirotor.server.db;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.prirotor.server.db.client.mysql.MysqlDbConfig;
import com.prirotor.util.FileUtil;
import com.prirotor.util.jediscalls.pool.JedisPoolConfig;
import com.prirotor.util.jediscalls.pool.RedisDbConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * 配置加载器
 *
 *
 */
public class ConfigLoader {


    public static List<MysqlDbConfig> loadMysqlDbConfig(String path) throws Exception{
        List<MysqlDbConfig> configs = new ArrayList<>();
        JsonElement jsonElement = new JsonParser().parse(FileUtil.readFile(path));

        // The root must be a JSON array; Gson's getAsJsonArray throws IllegalStateException
        // otherwise, and an empty array gives an empty list.
        JsonArray jsonElements = jsonElement.getAsJsonArray();

        Gson gson = new Gson();
        for (JsonElement element : jsonElements) {
            MysqlDbConfig config = gson.fromJson(element, MysqlDbConfig.class);
            configs.add(config);
        }

        return configs;
    }

    public static RedisDbConfig loadRedisDbConfig(String path) throws Exception {
        // Only JSON fields matching RedisDbConfig's fields are set.
        return new Gson().fromJson(FileUtil.readFile(path) , RedisDbConfig.class);
    }

    public static JedisPoolConfig loadJedisPoolConfig(String path) throws Exception{
        return new Gson().fromJson(FileUtil.readFile(path) , JedisPoolConfig.class);
    }

}
