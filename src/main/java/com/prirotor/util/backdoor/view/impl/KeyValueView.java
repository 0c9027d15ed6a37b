package com.prirotor.util.backdoor.view.impl;

import com.prirotor.util.backdoor.view.AbstractView;
import com.prirotor.util.backdoor.view.IView;
import com.prirotor.util.backdoor.view.ViewLayout;

import java.util.ArrayList;
import java.util.List;

public class KeyValueView extends AbstractView implements IView {

    @Override
    protected List<ViewLayout> initLayouts() {
        List<ViewLayout> layouts = new ArrayList<ViewLayout>();
        layouts.add(new ViewLayout("KEY", 32));
        layouts.add(new ViewLayout("VALUE", 127));
        return layouts;
    }
    
    
}
