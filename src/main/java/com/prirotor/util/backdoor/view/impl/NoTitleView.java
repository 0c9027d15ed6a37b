package com.prirotor.util.backdoor.view.impl;

import com.prirotor.util.backdoor.view.AbstractView;
import com.prirotor.util.backdoor.view.IView;
import com.prirotor.util.backdoor.view.ViewLayout;

import java.util.ArrayList;
import java.util.List;

public class NoTitleView extends AbstractView implements IView {

    @Override
    protected List<ViewLayout> initLayouts() {
        List<ViewLayout> layouts = new ArrayList<ViewLayout>();
        ViewLayout layout = new ViewLayout("", 160);
        layouts.add(layout);
        return layouts;
    }
    
    
}
