package com.meldavik.vms.serenity.handler.common;

import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.serenity.SerenityRelationEnum;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Placed on a resource type to label that resource's relation to a system, and the product modes it applies to.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SystemLink {
    SerenityRelationEnum value();

    /**
     * With no modes given, the link applies to both VXPRO and VXS.
     */
    ProductInformation.ProductType[] modes() default { ProductInformation.ProductType.VXPRO,
            ProductInformation.ProductType.VXS };
}
