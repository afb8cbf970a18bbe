package com.meldavik.vms.common.datamodel.serenity;

/**
 * Annotation used on fields where there are known discrepancies between the implementation and the
 * Serenity API specification.
 * <p/>
 * Example divergences include nullable values not marked nullable in the spec, etc.
 */
public @interface SpecDivergence {

    /**
     * Free text that describes how the annotated field departs from the specification.
     */
    String value();
}
