package com.prirotor.util.backdoor.result;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BackdoorColumn{
    private final List<BackdoorCell> cells = new ArrayList<BackdoorCell>();
    private final int index;
    
    public BackdoorColumn(int index){
        this.index = index;
    }
    
    void addCell(BackdoorCell cell){
        cells.add(cell);
    }
    
    void addCell(int index, BackdoorCell cell){
        cells.add(index, cell);
    }
    
    public BackdoorCell getCell(int index){
        return cells.get(index);
    }
    
    public Iterator<BackdoorCell> cellIterator(){
        return cells.iterator();
    }
    
    public int size(){
        return cells.size();
    }
    
    public int index(){
        return index;
    }
}
