package com.oracle.determinations.web.platform.datamodel.template;

import org.apache.velocity.Template;

/**
 * A velocity template for the current screen being rendered
 * 
 */
public final class ScreenTemplate extends AbstractTemplate {

    public ScreenTemplate(Template template) {
        super(template);
    }

    /**
     * This is the exact complement of StyleTemplate.isStyleTemplate. Any other name, such as
     * "page.vm", counts as a screen template.
     */
    public static boolean isScreenTemplate(String templateName) {
        return (!templateName.endsWith("_css.vm") && !templateName.endsWith(".vm.css"));
    }
}
