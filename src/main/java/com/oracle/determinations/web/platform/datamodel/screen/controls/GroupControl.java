package com.oracle.determinations.web.platform.datamodel.screen.controls;

/**
 * <code>GroupControl</code> is implemented by concrete controls that
 * have renderable elements inside an element such as a &lt;div&gt; element.
 * 
 * This interface groups controls with ControlContainer.
 * 
 */
public interface GroupControl extends Control, ControlContainer
{

}
