/*
 * Wraps a Velocity Template so that screen and style templates share one holder. getTemplateName
 * reads the name from the wrapped template, so it fails if the wrapper was built with null.
 */
package com.oracle.determinations.web.platform.datamodel.template;

import org.apache.velocity.Template;

/**
 * Encapsulates a velocity-template-and-name
 * 
 * 
 */
public abstract class AbstractTemplate {

    private Template velocityTemplate;

    public String getTemplateName() {
        return velocityTemplate.getName();
    }

    public Template getTemplate() {
        return velocityTemplate;
    }

    public AbstractTemplate(Template template) {
        this.velocityTemplate = template;
    }
}
