/*
 * Holds an interview progress report: an ordered list of items appended by addItem, and a
 * completion value that is stored and returned unchanged.
 */
package com.oracle.determinations.interview.engine.local;

import com.oracle.determinations.interview.engine.InterviewProgress;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Implementation of {@link InterviewProgress}</p>
 * 
 * 
 */
public class Progress implements InterviewProgress
{
    private List items = new ArrayList();
    
    private double fractionComplete;
    
    /**
     * Constructor.
     */
    Progress()
    {
    }
    
    public List getItems()
    {
        return (items);
    }
    
    public void addItem(ProgressItem item)
    {
        items.add(item);
    }
    
    /**
     * The value is kept exactly as passed, with no range check or scaling.
     */
    public void setFractionComplete(double percent)
    {
        fractionComplete = percent;
    }
    
    public double getFractionComplete()
    {
        return (fractionComplete);
    }    
}
