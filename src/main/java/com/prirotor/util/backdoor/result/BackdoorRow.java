package com.prirotor.util.backdoor.result;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * BackdoorRow为展示命令的执行结果的表格的行。
 * </p>
 * 
 */
public class BackdoorRow{
	private final List<BackdoorCell> cells = new ArrayList<BackdoorCell>();
	private final int index;

	public BackdoorRow(int index) {
		this.index = index;
	}

	public void addCell(BackdoorCell cell) {
		cells.add(cell);
	}

	public void addCell(int index, BackdoorCell cell) {
		cells.add(index, cell);
	}

	public BackdoorCell getCell(int index) {
		return cells.get(index);
	}

	public Iterator<BackdoorCell> cellIterator() {
		return cells.iterator();
	}

	public int size() {
		return cells.size();
	}
	
	public int index(){
	    return this.index;
	}
}
