/*
 * Maps a role id or an account to a server id, stored as a Redis string under the role id or
 * account followed by "_SERVERID". Each operation has a blocking form and a form that hands a
 * callback to the client's async call. Call init first, because every method uses the static
 * client that init fetches.
 */
package com.prirotor.util.jediscalls.func;

import com.prirotor.util.jediscalls.RedisCallback;
import com.prirotor.util.jediscalls.RedisClient;
import com.prirotor.util.jediscalls.RedisClientUtil;

public class ServerIdManager {
    private static RedisClient redisClient;
    /**
     * Key suffix: role 42 is stored under "42_SERVERID", and account "bob" under "bob_SERVERID".
     */
    private static String SERVER_ID = "_SERVERID";

    public static void init() {
        redisClient = RedisClientUtil.getClient();

    }

    /**
     * Writes the id as a decimal string to the role key and then to the account key, as two
     * separate set calls.
     */
    public static void setServerId(long roleId, String account, int serverId) {
        redisClient.set(roleId + SERVER_ID, serverId + "");
        redisClient.set(account + SERVER_ID, serverId + "");
    }

    public static void delServerId(long roleId) {
        redisClient.del(roleId + SERVER_ID);
    }

    public static void delServerId(String account) {
        redisClient.del(account + SERVER_ID);
    }

    public static int getServerId(long roleId) {
        String serverId = redisClient.get(roleId + SERVER_ID);
        // A missing key yields 0, and a stored value that is not an integer makes parseInt throw
        // NumberFormatException.
        if (serverId == null)
            return 0;
        return Integer.parseInt(serverId);
    }

    public static int getServerId(String account) {
        String serverId = redisClient.get(account + SERVER_ID);
        if (serverId == null)
            return 0;
        return Integer.parseInt(serverId);
    }

    /**
     * The same callback object is passed to both async writes, one for the role key and one for
     * the account key.
     */
    public static void setServerId(long roleId, String account, int serverId, RedisCallback callback) {
        redisClient.setAsync(roleId + SERVER_ID, serverId + "", callback);
        redisClient.setAsync(account + SERVER_ID, serverId + "", callback);
    }

    public static void delServerId(long roleId, RedisCallback callback) {
        redisClient.delAsync(callback, roleId + SERVER_ID);
    }

    public static void delServerId(String account, RedisCallback callback) {
        redisClient.delAsync(callback, account + SERVER_ID);
    }

    public static void getServerId(long roleId, RedisCallback callback) {
        redisClient.getAsync(roleId + SERVER_ID, callback);
    }

    public static void getServerId(String account, RedisCallback callback) {
        redisClient.getAsync(account + SERVER_ID, callback);
    }
}
