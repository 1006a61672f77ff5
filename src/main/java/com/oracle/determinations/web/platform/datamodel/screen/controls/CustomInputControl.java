/*
 * Joins the custom-control tag with attribute input behaviour, adding no members.
 */
package com.oracle.determinations.web.platform.datamodel.screen.controls;

public interface CustomInputControl extends CustomControl, AttributeInputControl
{ 

}
