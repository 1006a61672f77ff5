package com.oracle.determinations.web.platform.datamodel.screen.controls;

import java.util.List;

/**
 * Represents an interview control that is bound to interview attribute.
 */
public interface AttributeInputControl extends InputControl {

    /**
     * Retrieves the raw id of the entity from the context binding
     *
     * @return The raw entity id
     */
    String getRawEntityId();

    /**
     * Retrieves the raw id of the entity instance from the context binding
     *
     * @return The raw entity instance name
     */
    String getRawEntityInstanceName();

    /**
     * Retrieves the raw attribute id from the context binding
     *
     * @return The raw attribute id
     */
    String getRawAttributeId();

    /**
     * Raw, untyped list of the choices shown for the attribute.
     */
    List getListOptions();

    /**
     * BooleanInputControl reads this style to choose between checkbox handling and the generic
     * input path.
     */
    String getSelectionStyle();

    String getListDisplayForValue();
}
