/*
 * Runtime annotation placed on a type to declare a system link for a relation. It also records the
 * product modes, offline and unconfigured hiding rules, and version range that apply to the link.
 */
package com.meldavik.vms.serenity.handler.common;

import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.util.SerenityVersion;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface SystemLink {
    SerenityRelationEnum value();
    // By default the link applies to all four listed product types.
    ProductInformation.ProductType[] modes() default { ProductInformation.ProductType.VXPRO,
                                                       ProductInformation.ProductType.VXCORE,
                                                       ProductInformation.ProductType.VXS,
                                                       ProductInformation.ProductType.VXANALYTICS};

    boolean hideWhenDatastoreOffline() default true;
    boolean hideWhenSystemUnconfigured() default true;

    // Version bounds default to V2_0 through NEXT. The annotation itself does not require since to
    // come before until.
    SerenityVersion since() default SerenityVersion.V2_0;
    SerenityVersion until() default SerenityVersion.NEXT;
}
