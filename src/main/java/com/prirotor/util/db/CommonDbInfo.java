/*
 * Keeps a static map from module name to database id, filled by load and read by getDbId.
 */
package com.prirotor.util.db;

import java.util.HashMap;
import java.util.Map;

/**
 * 保存各模块对应的数据库id
 *
 */
public class CommonDbInfo {

	static Map<String,Long> modules = new HashMap<String,Long>();

	public static void load(String name, long dbId) {
		modules.put(name, dbId);
	}

	/**
	 * An unmapped name yields the "common" id when useCommon is set, otherwise 0; a missing
	 * "common" entry then throws.
	 */
	public static long getDbId(String name, boolean useCommon) {
		Long dbId = modules.get(name);
		if(dbId == null && useCommon) {
			dbId = modules.get("common");
			if(dbId == null) {
				throw new IllegalArgumentException("模块" + name + "找不到对应的dbId");
			}
		}
		return dbId == null ? 0 : dbId;
	}
}
