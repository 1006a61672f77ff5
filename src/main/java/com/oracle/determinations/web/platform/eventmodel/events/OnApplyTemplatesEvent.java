/*
 * Event holding the Velocity context together with the style and screen templates about to be
 * applied. Listeners can replace either template through its setter. The context reference itself
 * cannot be replaced, but its contents can still be changed through its own put methods.
 */
package com.oracle.determinations.web.platform.eventmodel.events;

import com.oracle.determinations.web.platform.datamodel.template.ScreenTemplate;
import com.oracle.determinations.web.platform.datamodel.template.StyleTemplate;
import com.oracle.determinations.web.platform.datamodel.template.VelocityTemplateContext;

/**
 * Event carrying the template context together with the style and screen templates used for rendering. Listeners may
 * replace either template.
 * 
 * 
 */
public final class OnApplyTemplatesEvent implements PlatformEvent {
    /**
     * The template fields are not final, so the getters return whichever template a listener set
     * last.
     */
    private StyleTemplate styleTemplate;
    private ScreenTemplate screenTemplate;
    private VelocityTemplateContext templateContext;

    public OnApplyTemplatesEvent(VelocityTemplateContext templateCtx, StyleTemplate styleTemplate,
            ScreenTemplate screenTemplate) {
        this.templateContext = templateCtx;
        this.styleTemplate = styleTemplate;
        this.screenTemplate = screenTemplate;
    }

    public VelocityTemplateContext getTemplateContext() {
        return this.templateContext;
    }

    public StyleTemplate getStyleTemplate() {
        return this.styleTemplate;
    }

    public void setStyleTemplate(StyleTemplate styleTemplate) {
        this.styleTemplate = styleTemplate;
    }

    public ScreenTemplate getScreenTemplate() {
        return screenTemplate;
    }

    public void setScreenTemplate(ScreenTemplate screenTemplate) {
        this.screenTemplate = screenTemplate;
    }
}
