package com.prirotor.util.backdoor.view.impl;

import com.prirotor.util.backdoor.view.AbstractView;
import com.prirotor.util.backdoor.view.IView;
import com.prirotor.util.backdoor.view.ViewLayout;

import java.util.ArrayList;
import java.util.List;

public class SingleColumnView extends AbstractView implements IView{

    /* (non-Javadoc)
     * @see com.prirotor.util.backdoor.view.AbstractView#initLayouts()
     */
    @Override
    protected List<ViewLayout> initLayouts() {
        List<ViewLayout> layouts = new ArrayList<ViewLayout>();
        layouts.add(new ViewLayout("ITEM", 160));
        return layouts;
    }
    
    

}
