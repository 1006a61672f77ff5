/*
 * Declares no members; it tags a Control implementation as a custom control.
 */
package com.oracle.determinations.web.platform.datamodel.screen.controls;

public interface CustomControl extends Control
{

}
