/*
 * Holds static defaults for the db server: JSON config paths, MySQL timeouts, cache expiry,
 * sync-list markers and sync limits; the fields are public and not final, so any code can
 * overwrite them.
 */
package com.prirotor.server.db;

/**
 * dbserver配置类
 *
 */
public class Config {

    public static String REDIS_SYNC_PATH = "config/db/redis_sync.json";

    public static String MYSQL_DB_PATH = "config/db/mysql_db.json";

    public static String REDIS_DB_PATH = "config/db/redis_db.json";


    public static int MYSQL_QUERY_TIMEOUT = 8000;

    public static int MYSQL_UPDATE_TIMEOUT = 8000;


    public static int CACHE_TIME_OUT_SECOND = 695520;


    public static String FLUSH_LIST = "FLUSH_LIST";

    public static String DELETE_PREFIX = "DELETE";

    public static int SYNC_LIST_MAX_NUM = 100000;

    public static int SYNC_INTERVAL_SECOND = 60;
}
