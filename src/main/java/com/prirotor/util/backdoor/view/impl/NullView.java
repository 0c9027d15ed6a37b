package com.prirotor.util.backdoor.view.impl;

import com.prirotor.util.backdoor.view.AbstractView;
import com.prirotor.util.backdoor.view.IView;
import com.prirotor.util.backdoor.view.ViewLayout;

import java.util.Collections;
import java.util.List;

/**
 * 不显示任何内容的视图
 */
public class NullView extends AbstractView implements IView {

	@Override
	protected List<ViewLayout> initLayouts() {
		return Collections.emptyList();
	}

	@Override
	public String getDisplayedView() {
		return "";
	}
}
