package com.prirotor.util.backdoor.view;

/**
 * 视图中一列的标题和宽度
 */
public class ViewLayout {
	private final String title;
	private final int width;

	public ViewLayout(String title, int width) {
		this.title = title;
		this.width = width;
	}

	public String getTitle() {
		return title;
	}

	public int getWidth() {
		return width;
	}
}
