package com.prirotor.util.backdoor.parser;

/**
 * <p>
 * 实现词语单元的标号。
 * </p>
 * 
 */
public class Tag {
	// 命令信息（一个word的code是一条command）
	public static final int COMMAND = 256;
	// 宏名
	public static final int MACRO_NAME = 257;
	// 命令参数
	public static final int TEXT = 258;
}
