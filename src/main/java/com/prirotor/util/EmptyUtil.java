package com.prirotor.util;

public class EmptyUtil {

	public static boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}
}
