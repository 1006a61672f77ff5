/*
 * Holds one attribute's name, data type, inferred flag, value and change points.
 */
package com.oracle.determinations.web.siebel.data;

public class AttributeData {
    public String attributeName;
    public String attributeDataType;
    public String isInferred;
    public String attributeValue;
    public ChangePointData[] changepoints;
}
