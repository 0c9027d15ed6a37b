package com.prirotor.util.backdoor.view;

import com.prirotor.util.backdoor.result.BackdoorResult;

/**
 * <p>
 * 视图接口。
 * </p>
 * 
 */
public interface IView {

	public String getDisplayedView();

	public String getDisplayedTitle();
	
	public String getDisplayedSeparator();

	public String getDisplayedValue();
	
	public void setResult(BackdoorResult result);
	
	public int size();

}
