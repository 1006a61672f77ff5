/*
 * Holds one change point as a value string and a datetime string.
 */
package com.oracle.determinations.web.siebel.data;

public class ChangePointData {
	public String changepointValue;
	public String changepointDatetime;
}
