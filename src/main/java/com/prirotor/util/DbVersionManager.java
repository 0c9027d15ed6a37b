/*
 * Hands out data version numbers for each role and for one shared common scope. Each number
 * combines a Redis server timestamp with a counter kept in Redis. Role versions are cached in a
 * concurrent map: initRoleVersion fixes the timestamp part, and increase bumps that role's Redis
 * hash field and recomputes the version. The common version lives in a static field and is
 * accessed only through methods synchronized on the class.
 */
package com.prirotor.util;

import com.prirotor.util.jediscalls.RedisClient;
import com.prirotor.util.jediscalls.RedisClientUtil;
import com.prirotor.util.log.CoreLogger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class DbVersionManager {

	static final String COMMON_KEY = "comm_inc"; 
	static final String VERSION_KEY = "inc";	
	
	/**
	 * A version is (timestamp - EPOCH) shifted left by 15 bits, plus the sequence. A sequence
	 * above 32767 carries into the timestamp part.
	 */
	static final int TIMESTAMP_BITS = 15;
	static final long EPOCH = 1441591475L;

	static class DataVersion {
		long timestamp = 0;		
		long sequence = 0;		
		long version = 0;		
		
		DataVersion(){
		}
		
		DataVersion(long timestamp, long sequence){
			this.timestamp = timestamp;
			this.sequence = sequence;
			this.version = generate(timestamp, sequence);
		}
		
		private long generate(long timestamp, long sequence){
			// For example, timestamp = EPOCH + 3 and sequence 7 give 3 * 32768 + 7 = 98311.
			return (( timestamp - EPOCH) <<  TIMESTAMP_BITS) + sequence;
		}
		
		/**
		 * The timestamp stays fixed from construction, so only the sequence changes the version.
		 */
		private long increase(long sequence){
			this.version = generate(this.timestamp, sequence);
			return this.version;
		}
		
		long getVersion(){
			return this.version;
		}
	}
	
	private static ConcurrentMap<Long, DataVersion> roleVersions = new ConcurrentHashMap<Long, DataVersion>();
	private static DataVersion commVersion = null; 

	
	static long combineVersion(long timestamp, long sequence){
		return ((timestamp - EPOCH) << TIMESTAMP_BITS) + sequence;
	}
	
	static String getKey(long id){
		return id + VERSION_KEY; 
	}
	
	
	public static void init() {
		
	}
	
	/**
	 * Removing both the cached entry and the Redis field means the role's next increase gets a
	 * fresh timestamp and a sequence that restarts at 1.
	 */
	public static void clear(long roleId){
		RedisClient jedis = null;
		try {
			jedis = RedisClientUtil.getClient();
			roleVersions.remove(roleId);
			jedis.hdel(VERSION_KEY, String.valueOf(roleId));
			
		}catch (Exception e) {
			CoreLogger.error("", e);
		}
	}
	
	
	public static long getRoleVersion(long roleId){
		DataVersion dataVer = roleVersions.get(roleId);
		if(dataVer != null) return dataVer.getVersion();
		
		// A role with no cached entry reports 0.
		return 0;
	}
	
	
	public static long incRoleVersion(long roleId){
		DataVersion dataVer = increase(roleId);
		return dataVer.getVersion();
	}
	
	
	public static synchronized long getCommVersion(){
		// Created lazily with all-zero fields, so the version is 0 until incCommVersion succeeds.
		if(commVersion == null) commVersion = new DataVersion();
		return commVersion.getVersion();
	}
	
	
	public static synchronized long incCommVersion(){
		
		RedisClient jedis = null;
		try {
			jedis = RedisClientUtil.getClient();
			// The first element of Redis TIME is the server time in seconds, so every server
			// process reads the same clock.
			String timestamp = jedis.time().get(0);
			
			long newVersion = jedis.incr(COMMON_KEY);
			// The 1800-second expiry is renewed on every call. After 30 idle minutes the counter
			// disappears, and the next incr starts again at 1.
			jedis.expire(COMMON_KEY, 1800); 
			commVersion = new DataVersion(Long.parseLong(timestamp), newVersion);
			
			return commVersion.getVersion();
			
		} catch (Exception e) {
			CoreLogger.error("", e);
		} 
		
		// On a Redis failure the result is 0 and commVersion keeps its earlier value.
		return 0;
	}

	
	public static void initRoleVersion(long roleId){
		RedisClient jedis = null;
		DataVersion dataVer = null;
		try {
			jedis = RedisClientUtil.getClient();
			String timestamp = jedis.time().get(0);
			dataVer = new DataVersion(Long.parseLong(timestamp), 0);
		
			// putIfAbsent keeps an entry that another thread stored first, so a role's timestamp
			// is fixed only once.
			roleVersions.putIfAbsent(roleId, dataVer);

		} catch (Exception e) {
			CoreLogger.error("", e);
		} 
	}
	
	
	static DataVersion increase(long roleId){
		
		RedisClient jedis = null;
		DataVersion dataVer = roleVersions.get(roleId);
		if (dataVer == null) {
			initRoleVersion(roleId);
			dataVer = roleVersions.get(roleId);
		}
		
		try {
			jedis = RedisClientUtil.getClient();

			// hincrBy on a missing field returns 1. If this call fails, the entry is returned with
			// its version unchanged.
			long sequence = jedis.hincrBy(VERSION_KEY, String.valueOf(roleId), 1);
			dataVer.increase(sequence);
			
			return dataVer;
			
		} catch (Exception e) {
			CoreLogger.error("", e);
		} 
		
		return dataVer;
	}
}
