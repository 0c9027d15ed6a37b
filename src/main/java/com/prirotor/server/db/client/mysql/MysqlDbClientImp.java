/*
 * Runs SQL against MySQL connections taken from a pool by dbKey, and turns result rows into
 * column-name maps, into beans filled through reflective setters, or into a map of beans keyed by
 * one column. Each sync method borrows a connection, prepares and runs the SQL, and releases
 * everything in returnResource from a finally block. Each async variant first registers the
 * callback with the shared TimeoutChecker. It then submits a task to the executor picked by dbKey
 * and clientId. The task calls the matching sync method on a worker thread and invokes the
 * callback only if cancelTimeoutTask() returns true.
 */
package com.prirotor.server.db.client.mysql;

import com.prirotor.server.db.client.redis.DbRow;
import com.prirotor.server.db.executor.CallbackDbTask;
import com.prirotor.server.db.executor.TimeoutChecker;
import com.prirotor.util._HashMap;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class MysqlDbClientImp implements MysqlDbClient {
	private static Logger logger = LogManager.getLogger("db");
	
	private long clientId;
	
	private MysqlDbExecutorPool executorPool;
	private MysqlDbConnectionPool connectionPool;
	private TimeoutChecker timeoutChecker;
	
	MysqlDbClientImp(long clientId,MysqlDbConnectionPool connectionPool,MysqlDbExecutorPool executorPool,TimeoutChecker timeoutChecker) {
		// The absolute value is what gets passed with dbKey to executorPool.get on every async
		// call.
		this.clientId=Math.abs(clientId);
		this.connectionPool=connectionPool;
		this.executorPool=executorPool;
		this.timeoutChecker=timeoutChecker;
	}

	/**
     * 同步查询数据库
     */
	@Override
	public List<_HashMap> querySync(final String sql, final String dbKey) throws Exception {
		Connection connection = null;
	    PreparedStatement preparedStatement = null;
	    ResultSet resultSet = null;
		try{
			// A connection is borrowed for each call and closed in the finally block, so none is
			// held between calls.
			connection=connectionPool.get(dbKey);
			preparedStatement=connection.prepareStatement(sql);
			resultSet=preparedStatement.executeQuery(sql);
    		
    		List<_HashMap> datas=new LinkedList<>();
    		
    		// Keys come from getColumnName, and a query with no rows yields an empty list.
    		ResultSetMetaData resultSetMetaData=resultSet.getMetaData();
    		while(resultSet.next()){
    			_HashMap hashMap = new _HashMap();
				for(int i=1;i<=resultSetMetaData.getColumnCount();i++){
					String columnName=resultSetMetaData.getColumnName(i);
					hashMap.put(columnName, resultSet.getObject(i));
				}
				datas.add(hashMap);
    		}
    		return datas;    		
		}catch (Exception e) {
			logger.error("queryBean fail",e);
			throw e;
		}finally{
			returnResource(connection,preparedStatement,resultSet);
		}
	}
	
	/**
	 * 静态任务，封装查询数据任务
	 */
	private static class QueryDataAsyncTask extends CallbackDbTask<MysqlDbQueryCallback<_HashMap>> {
		
		/**
		 * The task keeps the client so it can call querySync from the executor thread.
		 */
		private MysqlDbClientImp client;
		private String sql;
		private String dbKey;

		public QueryDataAsyncTask(MysqlDbQueryCallback<_HashMap> callback,TimeoutChecker timeoutChecker,MysqlDbClientImp client,String dbKey,String sql) {
			super(callback,timeoutChecker);
			this.client=client;
			this.dbKey=dbKey;
			this.sql=sql;
		}

		@Override
		public void execute() {
			try {
				final List<_HashMap> list=client.querySync(sql, dbKey);
				// The callback runs only when cancelTimeoutTask() returns true; otherwise the
				// result is dropped here.
				if (cancelTimeoutTask()) {
					getCallback().onCalled(true,list);
				}
			} catch (Exception e) {
				logger.error(MessageFormat.format("QueryDataAsyncTask fail, sql {0}, dbKey {1}",sql,dbKey),e);
				// On failure the callback gets false and a null list, with the same
				// cancelTimeoutTask() gate as on success.
				if (cancelTimeoutTask()) {
					getCallback().onCalled(false,null);
				}
			}
		}

	}
	
	/**
	 * 异步查询数据库
	 */
	@Override
	public void queryAsync(final String sql, final String dbKey, final MysqlDbQueryCallback<_HashMap> callback) throws Exception{
		// The callback is registered before the task is submitted, so the task's
		// cancelTimeoutTask() call cannot run ahead of the registration.
		timeoutChecker.submit(callback);
		executorPool.get(dbKey,clientId).submit(new QueryDataAsyncTask(callback,timeoutChecker,this,dbKey,sql));
	}
	
	/**
     * 同步查询数据库
     */
	@Override
	public <T> List<T> queryBeanSync(final String sql, final String dbKey,	final Class<T> clazz) throws Exception {
		Connection connection = null;
	    PreparedStatement preparedStatement = null;
	    ResultSet resultSet = null;
		try{
			connection=connectionPool.get(dbKey);
			preparedStatement=connection.prepareStatement(sql);
			resultSet=preparedStatement.executeQuery(sql);
    		
    		List<T> beanList=new LinkedList<>();
    		
    		ResultSetMetaData resultSetMetaData=resultSet.getMetaData();
    		while(resultSet.next()){
    			// clazz needs a no-argument constructor that newInstance can call, and each row
    			// gets a new instance.
    			T newInstance = clazz.newInstance();
				for(int i=1;i<=resultSetMetaData.getColumnCount();i++){
					String columnName=resultSetMetaData.getColumnName(i);
					// Every column must have a setter, or the whole query fails. For example,
					// column user_name needs a method named setuser_name in any letter case, and
					// setUserName would not match.
					Method method = findFieldSetMethod(clazz, columnName);
					if(method == null){
						throw new Exception(clazz + "类里找不到" + columnName + "字段的set方法");
					}
					invoke(newInstance, method, resultSet, i);
				}
				beanList.add(newInstance);
    		}
    		return beanList;    		
		}catch (Exception e) {
			logger.error("queryBean fail",e);
			throw e;
		}finally{
			returnResource(connection,preparedStatement,resultSet);
		}
	}
	
	@Override
	public <K, B> Map<K, B> queryBeanMapSync(final String sql, final String dbKey,final Class<B> beanClz, final String keyField,final Class<? extends Map> mapClz) throws Exception {
		Connection connection = null;
	    PreparedStatement preparedStatement = null;
	    ResultSet resultSet = null;
		try{
			connection=connectionPool.get(dbKey);
			preparedStatement=connection.prepareStatement(sql);
			resultSet=preparedStatement.executeQuery(sql);
    		
    		// mapClz must be instantiable with no arguments, such as HashMap.class.
    		Map<K,B> map=mapClz.newInstance();
    		
    		ResultSetMetaData resultSetMetaData=resultSet.getMetaData();
    		while(resultSet.next()){
				B newInstance = beanClz.newInstance();
				K keyColumn = null;
				for(int i=1;i<=resultSetMetaData.getColumnCount();i++){
					String columnName=resultSetMetaData.getColumnName(i);
					Method method = findFieldSetMethod(beanClz, columnName);
					if(method == null){
						throw new Exception(beanClz + "类里找不到" + columnName + "字段的set方法");
					}
					// The key column is matched case-insensitively, and its key is the value that
					// invoke passed to the setter.
					if(columnName.equalsIgnoreCase(keyField)){
						keyColumn = invoke(newInstance, method, resultSet, i);
					}else{
						invoke(newInstance, method, resultSet, i);
					}
				}
				// A null key value also throws here. For example, a String setter receiving SQL
				// NULL gives a null key.
				if( keyColumn == null){
					throw new Exception("找不到" + keyField + "列");
				}
				// Duplicate keys abort the query. For example, with keyField "id" and setter
				// setId(int), two rows with id 7 both produce key 7, and the second one throws.
				if( map.containsKey(keyColumn)){
					throw new Exception("指定关键字列重复" + keyField);
				}
				map.put(keyColumn, newInstance);
    		}
    		return map;    		
		}catch (Exception e) {
			logger.error("queryBeanMap fail",e);
			throw e;
		}finally{
			returnResource(connection,preparedStatement,resultSet);
		}
	}

	/**
	 * 静态任务，封装Bean查询任务
	 */
	private static class QueryBeanAsyncTask<T> extends CallbackDbTask<MysqlDbQueryCallback<T>> {
		
		private MysqlDbClientImp client;
		
		private String sql;
		private String dbKey;
		/**
		 * The bean class is kept so queryBeanSync can build instances on the worker thread.
		 */
		private Class<T> clazz;
		
		private QueryBeanAsyncTask(MysqlDbQueryCallback<T> callback,TimeoutChecker timeoutChecker,Class<T> clazz,MysqlDbClientImp client,String dbKey,String sql) {
			super(callback,timeoutChecker);
			this.clazz=clazz;
			this.client=client;
			this.dbKey=dbKey;
			this.sql=sql;
		}

		@Override
		public void execute() {
			try {
				final List<T> list=client.queryBeanSync(sql,dbKey,clazz);
				if (cancelTimeoutTask()) {
					getCallback().onCalled(true,list);
				}
			} catch (Exception e) {
				logger.error(MessageFormat.format("QueryBeanAsyncTask fail, sql {0}, dbKey {1} class {2}",sql,dbKey,clazz),e);
				if (cancelTimeoutTask()) {
					getCallback().onCalled(false,null);
				}
			}
		}

	}
	
	/**
	 * 异步查询数据库
	 */
	@Override
	public <T> void queryBeanAsync(final String sql, final String dbKey,final Class<T> clazz,final MysqlDbQueryCallback<T> callback) throws Exception {
		timeoutChecker.submit(callback);
		executorPool.get(dbKey,clientId).submit(new QueryBeanAsyncTask<T>(callback,timeoutChecker,clazz,this,dbKey,sql));
	}

	@Override
	public void updateSync(final String dbKey, final String sql) throws Exception {
		Connection connection = null;
	    PreparedStatement preparedStatement = null;
		try{
			connection=connectionPool.get(dbKey);
			preparedStatement=connection.prepareStatement(sql);
			// The result of execute() and any update count are not read, so callers learn only
			// success or an exception.
			preparedStatement.execute();    		
		}catch (Exception e) {
			logger.error("updateSync fail",e);
			throw e;
		}finally{
			returnResource(connection,preparedStatement,null);
		}
	}

	/**
	 * 异步更新数据库
	 */
	@Override
	public void updateAsync(final String dbKey,final String sql,final MysqlDbUpdateCallback callback) throws Exception {
		timeoutChecker.submit(callback);
		executorPool.get(dbKey,clientId).submit(new UpdateDataAsyncTask(callback,timeoutChecker,this,dbKey,sql));
	}
	
	/**
	 * 静态任务，封装更新数据任务
	 */
	private static class UpdateDataAsyncTask extends CallbackDbTask<MysqlDbUpdateCallback> {
		
		private MysqlDbClientImp client;
		
		private String sql;
		private String dbKey;
		
		public UpdateDataAsyncTask(MysqlDbUpdateCallback callback,TimeoutChecker timeoutChecker,MysqlDbClientImp client,String dbKey,String sql) {
			super(callback,timeoutChecker);
			this.client=client;
			this.dbKey=dbKey;
			this.sql=sql;
		}

		@Override
		public void execute() {
			try {
				client.updateSync(dbKey,sql);
				if (cancelTimeoutTask()) {
					getCallback().onCalled(true);
				}
			} catch (Exception e) {
				// The log says UpdateDbTask, and the callback gets false, gated like the success
				// path.
				logger.error(MessageFormat.format("UpdateDbTask fail, sql {0}, dbKey {1}",sql,dbKey),e);
				if (cancelTimeoutTask()) {
					getCallback().onCalled(false);
				}
			}
		}

	}
	
	/**
	 * getDeclaredMethods covers private methods of this class only, so superclasses are searched
	 * one level at a time. The first method whose name matches wins, whatever its parameter count.
	 */
	private Method findFieldSetMethod(Class clazz, String field){
		Method[] methods = clazz.getDeclaredMethods();
		for(Method method : methods){
			// "set" + 字段名 = set方法名（不区分大小写)
			if( ("set" + field).equalsIgnoreCase(method.getName()) ){
				return method;
			}
		}
		// The search stops at DbRow and does not look at DbRow's superclasses.
		if( clazz == DbRow.class){
			return null;
		}
		Class superClazz = clazz.getSuperclass();
		// 超类递归调用
		if( superClazz != null &&  superClazz != Object.class){
			return findFieldSetMethod( superClazz, field);
		}
		return null;
	}
	
	private <T> T invoke(Object instance, Method method, ResultSet  resultSet, int index) throws Exception{
		// Needed so that private or non-public setters found through getDeclaredMethods can be
		// invoked.
		method.setAccessible(true);
		// Only the first parameter's simple name decides the getter, compared without case. Thus
		// "long" matches both long and Long, and "date" matches any class named Date, but Integer
		// matches no branch and fails.
		String clazz = method.getParameterTypes()[0].getSimpleName();
		try{
			Object value = null;
			if ("boolean".equalsIgnoreCase(clazz)) {
				// Under JDBC, primitive getters such as getBoolean, getInt and getLong return
				// false or 0 for SQL NULL, so boxed setters receive 0 rather than null.
				value = resultSet.getBoolean(index);
			} else if ("byte".equalsIgnoreCase(clazz)) {
				value = resultSet.getByte(index);
			} else if ("short".equalsIgnoreCase(clazz)) {
				value = resultSet.getShort(index);
			} else if ("int".equalsIgnoreCase(clazz)) {
				value = resultSet.getInt(index);
			} else if ("long".equalsIgnoreCase(clazz)) {
				value = resultSet.getLong(index);
			} else if ("string".equalsIgnoreCase(clazz)) {
				value = resultSet.getString(index);
			}  else if ("float".equalsIgnoreCase(clazz)) {
				value = resultSet.getFloat(index);
			}  else if ("double".equalsIgnoreCase(clazz)) {
				value = resultSet.getDouble(index);
			}  else if ("date".equalsIgnoreCase(clazz)) {
				value = resultSet.getDate(index);
			}  else if ("time".equalsIgnoreCase(clazz)) {
				value = resultSet.getTime(index);
			}  else if ("timestamp".equalsIgnoreCase(clazz)) {
				value = resultSet.getTimestamp(index);
			} else {
				throw new Exception("ResultSet转型失败，type=" + clazz);
			}
			method.invoke(instance, value);
			// The value is returned through an unchecked cast to T, which the caller uses as the
			// map key.
			return (T) value;
		}catch (Exception e) {
			// Any failure, including an unsupported type, is wrapped with the setter's name.
			throw new Exception("invoke method fail, " + method.getName(), e);
		}
	}
	
	private void returnResource(Connection connection,PreparedStatement preparedStatement,ResultSet resultSet){
		// Each close has its own try, so a failure on one object does not skip the others.
		try {
			if( connection != null ) {
				connection.close();
			}
		} catch (Exception e) {
			// Close errors are only logged, so they never replace the original exception or the
			// returned result.
			logger.error("关闭connection异常，{}",e);
		}
		
		try {
			if( preparedStatement != null ) {
				preparedStatement.close();
			}
		} catch (Exception e) {
			logger.error("关闭preparedStatement异常，{}",e);
		}
		
		try {
			if( resultSet != null ) {
				resultSet.close();
			}
		} catch (Exception e) {
			logger.error("关闭resultSet异常，{}",e);
		}
		
	}
}
