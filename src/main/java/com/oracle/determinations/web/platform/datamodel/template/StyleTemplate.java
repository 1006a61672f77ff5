package com.oracle.determinations.web.platform.datamodel.template;

import org.apache.velocity.Template;

/**
 * A velocity template for the CSS-like defined styles being rendered
 * 
 */
public final class StyleTemplate extends AbstractTemplate {

    public StyleTemplate(Template template) {
        super(template);
    }

    /**
     * Matching is a case-sensitive suffix test, so "main_css.vm" matches and "MAIN_CSS.VM" does
     * not.
     */
    public static boolean isStyleTemplate(String templateName) {
        return (templateName.endsWith("_css.vm") || templateName.endsWith(".vm.css"));
    }
}
