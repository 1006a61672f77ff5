/*
 * Builds a tree of RuleNode objects from XML using an XMLWalker. parse enters the next element,
 * the constructor copies its attributes and then reads either text content or child elements, and
 * parse leaves the element. A null from enterElement ends a run of siblings, and parse returns
 * null.
 */
package com.oracle.determinations.engine.clientjs;

import com.oracle.determinations.util.xml.XMLWalker;

import java.util.ArrayList;
import java.util.HashMap;

public class RuleNode
{
    public String kind;
    public String content;
    public HashMap<String,String> attributes = new HashMap<String,String>();
    public ArrayList<RuleNode> children;
    
    public static RuleNode parse(XMLWalker xmlWalker)
    {
        String elementName = xmlWalker.enterElement();
        if (elementName != null)
        {
            RuleNode ruleNode = new RuleNode(xmlWalker, elementName);
            xmlWalker.leaveElement();
            return ruleNode;
        }
        return null;
    }
    
    public RuleNode(String kind)
    {
        this.kind = kind;
    }

    public RuleNode(XMLWalker xmlWalker, String elementName)
    {
        this.kind = elementName;
        for (String attr: xmlWalker.getAttributeNames())
        {
            this.attributes.put(attr, xmlWalker.getAttribute(attr));
        }
        // For elements named with a -value suffix, the text goes into content and children stays
        // null.
        if (this.kind.endsWith("-value"))
        {
            this.content = xmlWalker.getString();
            return;
        }
        RuleNode child;
        while (null != (child = parse(xmlWalker)))
        {
            // children is created only on the first child, so a node without child elements has
            // null children.
            if (this.children == null)
            {
                this.children = new ArrayList<RuleNode>();
            }
            this.children.add(child);
        }
    }
}
