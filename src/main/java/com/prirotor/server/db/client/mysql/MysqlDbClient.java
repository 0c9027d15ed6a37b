/*
 * Declares the query and update operations a MySQL client offers, each aimed at a database by a
 * dbKey, in blocking forms that return results and non-blocking forms that report through a
 * callback.
 */
package com.prirotor.server.db.client.mysql;

import com.prirotor.util._HashMap;

import java.util.List;
import java.util.Map;

public interface MysqlDbClient {
	
	public <T> void queryBeanAsync(final String sql, final String dbKey,	final Class<T> clazz, final MysqlDbQueryCallback<T> callback) throws Exception ;
	
	public <T> List<T> queryBeanSync(final String sql, final String dbKey, final Class<T> clazz) throws Exception ;

	public <K, B> Map<K, B> queryBeanMapSync(final String sql, final String dbKey, final Class<B> beanClz, final String keyField,final Class<? extends Map> mapClz) throws Exception;
	
	public void queryAsync(final String sql, final String dbKey, final MysqlDbQueryCallback<_HashMap> callback) throws Exception ;
	
	public List<_HashMap> querySync(final String sql, final String dbKey) throws Exception ;

	/**
	 * Unlike the query methods, the update methods take dbKey before sql, so the two strings are
	 * easy to swap at a call site.
	 */
	public void updateSync(final String dbKey, final String sql) throws Exception;

	public void updateAsync(final String dbKey, final String sql, final MysqlDbUpdateCallback callback) throws Exception;
}
