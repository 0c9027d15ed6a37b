package com.prirotor.util.backdoor.result;

import com.prirotor.util.backdoor.view.IView;

import java.util.ArrayList;
import java.util.List;

/**
 * 命令执行结果: 一张由行和列组成的表格, 由视图展示
 */
public class BackdoorResult {
	private final int code;
	private final IView view;
	private final List<BackdoorRow> rows = new ArrayList<>();
	private final List<BackdoorColumn> columns = new ArrayList<>();

	public BackdoorResult(int code, IView view) {
		this.code = code;
		this.view = view;
		view.setResult(this);
	}

	/**
	 * 添加一行, 每个值一个单元格
	 */
	public void addRow(Object... values) {
		BackdoorRow row = new BackdoorRow(rows.size());
		for (int i = 0; i < values.length; i++) {
			BackdoorCell cell = new BackdoorCell(values[i]);
			row.addCell(cell);
			if (columns.size() <= i) {
				columns.add(new BackdoorColumn(i));
			}
			columns.get(i).addCell(cell);
		}
		rows.add(row);
	}

	public int getCode() {
		return code;
	}

	public IView getView() {
		return view;
	}

	public List<BackdoorRow> getRows() {
		return rows;
	}
}
