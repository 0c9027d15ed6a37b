/*
 * Process-wide database settings held in static fields, with their default values.
 */
package com.prirotor.util.db;

public class DbConfig {
	public static final String SQL_SPLIT = " ";
	public static long dbProduct = 0;
	public static short maxSaveSqlCount = 1000;
	public static int execSqlOutTime = 5;
}
