package com.oracle.determinations.interview.engine.checkpoints;

/**
 * The only attribute data the loader needs: the attribute name values are set under.
 */
public interface AttributeModel 
{
    public String getName();
}
