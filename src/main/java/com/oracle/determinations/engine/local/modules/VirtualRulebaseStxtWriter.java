/*
 * Builds one sentence-text XML document for a virtual rulebase in a given locale and region from
 * the text held by the modules it draws on. createStxt makes the root and first copies event text
 * from the root module and, recursively, its dependencies. It then appends a clone of each
 * attribute's text and each relationship's forward and reverse text. Each clone has the virtual
 * model's ids written over its own, and reWriteTokens rewrites the attribute ids inside its
 * substitution tokens to virtual model names found by walking the master entity and its parents.
 */
package com.oracle.determinations.engine.local.modules;

import com.oracle.determinations.engine.local.SubstitutionUtils;
import com.oracle.determinations.util.xml.dom.XmlDocument;
import com.oracle.determinations.util.xml.dom.XmlElement;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

final class VirtualRulebaseStxtWriter
{
    private VirtualRulebaseStxtWriter()
    {
    }
    
    static XmlDocument createStxt(VirtualRulebaseModel vRulebase, String locale, String region)
    {
        // create the new doc
        XmlDocument xd = new XmlDocument();
        // The root carries the locale as xml:lang and the region; the new HashMap given to
        // copyEventText makes module de-duplication apply per document built.
        XmlElement rootEl = (XmlElement) xd.appendChild(xd.createElement(XmlConstants.STXTRootEl));
        rootEl.setAttribute(XmlConstants.LangAttr, locale);
        rootEl.setAttribute(XmlConstants.RegionAttr, region);

        // copy event text
        copyEventText(rootEl, vRulebase.getRootModule(), locale, new HashMap());
        
        // now do entities/relationships
        for (Iterator entityIter = vRulebase.getEntities().iterator(); entityIter.hasNext(); )
        {
            VirtualModelEntity vEnt = (VirtualModelEntity) entityIter.next();
            
            // copy text for the attributes
            for (Iterator attrIter = vEnt.getAttributes().iterator(); attrIter.hasNext(); )
                writeAttribute(rootEl, vEnt, (VirtualModelAttribute) attrIter.next(), locale);
        }
        
        // Relationship text is appended after all attribute text, so the output order is event
        // text, attribute text grouped by entity, then relationship text.
        for (Iterator iter = vRulebase.getRelationships().iterator(); iter.hasNext(); )
        {
            VirtualModelRelationship vRel = (VirtualModelRelationship) iter.next();
            writeRelationship(rootEl, vRel, locale);
        }
        return xd;
    }
    
    /**
     * allModulesByName is shared down the recursion and keyed by module name, so a module reached
     * through several dependency paths has its event text copied once; its dependencies are still
     * walked each time.
     */
    private static void copyEventText(XmlElement stxtRootEl, Module module, String locale, HashMap allModulesByName)
    {
        // copy this modules event text
        if (!allModulesByName.containsKey(module.getName()))
        {
            allModulesByName.put(module.getName(), module);

            XmlDocument moduleStxt = module.getStxtFile(locale);
            List eventTxtNodes = moduleStxt.selectElements("/sentence-text/event-text");
        
            // add these to the root element
            for (Iterator iter = eventTxtNodes.iterator(); iter.hasNext(); )
            {
                XmlElement fromEl = (XmlElement) iter.next();
                // Only the key attribute and the inner text are carried over, not the source
                // element's other attributes or child elements.
                XmlElement toEl = (XmlElement) stxtRootEl.appendChildElement(stxtRootEl.getOwnerDocument().createElement(XmlConstants.EventTxtEl));
                toEl.setAttribute(XmlConstants.KeyAttr, fromEl.getAttribute(XmlConstants.KeyAttr));
                toEl.setInnerText(fromEl.getInnerText());
            }
        }
        
        // do recursion
        for (Iterator iter = module.getDependencies().iterator(); iter.hasNext(); )
            copyEventText(stxtRootEl, (Module) iter.next(), locale, allModulesByName);
    }
    
    /**
     * The master's text element is deep-imported because it belongs to another document; attr-id
     * and entity are then overwritten with the virtual names, and tokens are resolved starting
     * from the master's own entity.
     */
    private static void writeAttribute(XmlElement parentEl, VirtualModelEntity vEnt, VirtualModelAttribute vAttr, String locale)
    {
        XmlElement stxtEl = vAttr.getMaster().getStxt(locale);
        XmlElement clonedStxtEl = (XmlElement) parentEl.getOwnerDocument().importNode(stxtEl, true);
        parentEl.appendChildElement(clonedStxtEl);
        
        clonedStxtEl.setAttribute(XmlConstants.AttrIdAttr, vAttr.getModelName());
        clonedStxtEl.setAttribute(XmlConstants.EntAttr, vEnt.getModelName());
        reWriteTokens(clonedStxtEl, vAttr.getMaster().getEntity());        
    }
    
    /**
     * Forward and reverse text are each optional; the forward copy takes the relationship's model
     * name and source entity and resolves tokens from the master's source, the reverse copy the
     * reverse name, target entity and master's target.
     */
    private static void writeRelationship(XmlElement parentEl, VirtualModelRelationship vRel, String locale)
    {
        XmlElement stxtEl = vRel.getMaster().getForwardStxt(locale);
        if (stxtEl != null)
        {
            XmlElement clonedStxtEl = (XmlElement) parentEl.getOwnerDocument().importNode(stxtEl, true);
            parentEl.appendChildElement(clonedStxtEl);
            clonedStxtEl.setAttribute(XmlConstants.RelIdAttr, vRel.getModelName());
            clonedStxtEl.setAttribute(XmlConstants.EntAttr, vRel.getModelSource().getModelName());
            reWriteTokens(clonedStxtEl, vRel.getMaster().getSource());
        }
        stxtEl = vRel.getMaster().getReverseStxt(locale);
        if (stxtEl != null)
        {
            XmlElement clonedStxtEl = (XmlElement) parentEl.getOwnerDocument().importNode(stxtEl, true);
            parentEl.appendChildElement(clonedStxtEl);
            clonedStxtEl.setAttribute(XmlConstants.RelIdAttr, vRel.getModelReverseName());
            clonedStxtEl.setAttribute(XmlConstants.EntAttr, vRel.getModelTarget().getModelName());
            reWriteTokens(clonedStxtEl, vRel.getMaster().getTarget());
        }
    }

    /**
     * Only positive, negative, question, uncertain, unknown and text elements are rewritten; any
     * other element is searched through its child elements, so text nested deeper is still
     * reached, while children of a rewritten element are not visited.
     */
    private static void reWriteTokens(XmlElement txtEl, ModuleEntity context)
    {
        String name = txtEl.getLocalName();
        if (name.equals(XmlConstants.PositiveEl) || name.equals(XmlConstants.NegativeEl) || name.equals(XmlConstants.QuestionEl) || name.equals(XmlConstants.UncertainEl) || name.equals(XmlConstants.UnknownEl) || name.equals(XmlConstants.TextEl))
        {
            // Tokens are rejoined with '%' between each pair: even indexes are kept as literal
            // text, odd ones are substitution bodies. For {"Is ", "age?", " ok"}, with age
            // resolving to X, the output is "Is %X?% ok".
            String[] tokens = SubstitutionUtils.getTokens(txtEl.getInnerText());
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < tokens.length; i++)
            {
                String token = tokens[i];
                if (i > 0) buffer.append('%');
                if (i % 2 == 0)
                    buffer.append(token);
                else
                {
                    // the attribute id ends at the first '?' or, failing that, the first ':'
                    if (token.length() != 0)
                    {
                        String attrId = token;
                        // '?' takes precedence; ':' is searched only when there is no '?', and if
                        // neither occurs endIdx stays -1 and the whole token is the id.
                        int endIdx = token.indexOf('?');
                        if (endIdx > -1)
                            attrId = token.substring(0, endIdx);
                        else
                        {
                            endIdx = token.indexOf(':');
                            if (endIdx > -1)
                                attrId = token.substring(0, endIdx);
                        }
                        
                        // find the local id that this token refers to
                        String subAttrId = "";
                        // Searches the context entity, then each parent in turn; the first match
                        // wins, and if none matches subAttrId stays empty and the token is copied
                        // unchanged.
                        for (ModuleEntity currentContext = context; currentContext != null; currentContext = currentContext.getParent())
                        {
                            ModuleAttribute attr = currentContext.getAttribute(attrId);
                            if (attr != null)
                            {
                                subAttrId = attr.getModelAttribute().getModelName();
                                break;
                            }
                        }
                        
                        if (subAttrId.length() > 0)
                        {
                            buffer.append(subAttrId);
                            if (endIdx > -1)
                                buffer.append(token.substring(endIdx));
                            // An odd last token has no following literal to bring in the next
                            // separator, so its closing '%' is added here.
                            if (i == tokens.length - 1)
                                buffer.append('%');
                        }
                        else
                        {
                            buffer.append(token);
                            if (i == tokens.length - 1)
                                buffer.append('%');
                        }
                    }
                    else if (i == tokens.length - 1)
                        buffer.append('%');
                }
            }
            // Replaces the element's whole content with the rebuilt string.
            txtEl.setTextContent(buffer.toString());
        }
        else
        {
            for (Iterator iter = txtEl.getChildElements().iterator(); iter.hasNext(); )
                reWriteTokens((XmlElement) iter.next(), context);
        }
    }
}
