package com.prirotor.util.backdoor.view.impl;

import com.prirotor.util.backdoor.view.AbstractView;
import com.prirotor.util.backdoor.view.IView;
import com.prirotor.util.backdoor.view.ViewLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 显示错误信息视图。
 * </p>
 * 
 */
public class ErrorView extends AbstractView implements IView {

    @Override
    protected List<ViewLayout> initLayouts() {
        List<ViewLayout> layouts = new ArrayList<ViewLayout>();
        layouts.add(new ViewLayout("ERROR INFO", 160));
        return layouts;
    }

}
