package com.prirotor.util;

import java.util.HashMap;

/**
 * 查询结果的一行, 列名到值
 */
public class _HashMap extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;
}
