/*
 * One-byte message codes written right after each frame's length prefix.
 */
package com.prirotor.server.config;

public class ConfigProtocol {
	public static byte SYNC_VERSION = 1;
	public static byte REQUEST_CONFIG = 2;
	public static byte RESPONSE_CONFIG = 3;
	public static byte HEART_BEAT = 4;
}
