package com.prirotor.util.backdoor.result;

/**
 * 结果表格的一个单元格
 */
public class BackdoorCell {
	private final Object value;

	public BackdoorCell(Object value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
