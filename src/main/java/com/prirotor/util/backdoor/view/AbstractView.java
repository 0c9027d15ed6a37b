package com.prirotor.util.backdoor.view;

import com.prirotor.util.backdoor.result.BackdoorResult;
import com.prirotor.util.backdoor.result.BackdoorRow;

import java.util.List;

/**
 * 表格视图: 标题行, 分隔行, 按列宽对齐的数据行
 */
public abstract class AbstractView implements IView {
	private final List<ViewLayout> layouts = initLayouts();
	private BackdoorResult result;

	/**
	 * @return 各列的标题和宽度
	 */
	protected abstract List<ViewLayout> initLayouts();

	@Override
	public void setResult(BackdoorResult result) {
		this.result = result;
	}

	@Override
	public String getDisplayedView() {
		return getDisplayedTitle() + "\n" + getDisplayedSeparator() + "\n" + getDisplayedValue();
	}

	@Override
	public String getDisplayedTitle() {
		StringBuilder sb = new StringBuilder();
		for (ViewLayout layout : layouts) {
			pad(sb, layout.getTitle(), layout.getWidth());
		}
		return sb.toString().trim();
	}

	@Override
	public String getDisplayedSeparator() {
		StringBuilder sb = new StringBuilder();
		for (ViewLayout layout : layouts) {
			for (int i = 0; i < layout.getWidth(); i++) {
				sb.append('-');
			}
		}
		return sb.toString();
	}

	@Override
	public String getDisplayedValue() {
		StringBuilder sb = new StringBuilder();
		for (BackdoorRow row : result.getRows()) {
			StringBuilder line = new StringBuilder();
			for (int i = 0; i < row.size(); i++) {
				pad(line, row.getCell(i).toString(), i < layouts.size() ? layouts.get(i).getWidth() : 0);
			}
			sb.append(line.toString().trim()).append("\n");
		}
		return sb.toString();
	}

	@Override
	public int size() {
		return result.getRows().size();
	}

	private static void pad(StringBuilder sb, String value, int width) {
		sb.append(value);
		for (int i = value.length(); i < width; i++) {
			sb.append(' ');
		}
		sb.append(' ');
	}
}
