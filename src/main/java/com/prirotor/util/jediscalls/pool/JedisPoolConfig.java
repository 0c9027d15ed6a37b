package com.prirotor.util.jediscalls.pool;

/**
 * Redis连接池配置(Gson读取), 直连Redis或Codis
 */
public class JedisPoolConfig {
    private boolean useCodis;
    private int connectionNum;
    private RedisConfig redisConfig;
    private CodisConfig codisConfig;

    public boolean isUseCodis() {
        return useCodis;
    }

    public int getConnectionNum() {
        return connectionNum;
    }

    public RedisConfig getRedisConfig() {
        return redisConfig;
    }

    public CodisConfig getCodisConfig() {
        return codisConfig;
    }

    public static class RedisConfig {
        private String ip;
        private int port;

        public String getIp() {
            return ip;
        }

        public int getPort() {
            return port;
        }
    }

    public static class CodisConfig {
        private String zkAddr;
        private int zkSessionTimeoutMs;
        private String zkProxyDir;
        private int connectionTimeoutMs;
        private int soTimeoutMs;

        public String getZkAddr() {
            return zkAddr;
        }

        public int getZkSessionTimeoutMs() {
            return zkSessionTimeoutMs;
        }

        public String getZkProxyDir() {
            return zkProxyDir;
        }

        public int getConnectionTimeoutMs() {
            return connectionTimeoutMs;
        }

        public int getSoTimeoutMs() {
            return soTimeoutMs;
        }
    }
}
