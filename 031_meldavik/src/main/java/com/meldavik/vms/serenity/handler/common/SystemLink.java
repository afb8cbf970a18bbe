/*
 * Declares an annotation, kept at runtime and placed on types, that pairs a SystemRepresentation
 * relation with the conditions attached to it: the product types it applies to, whether to hide it
 * while the datastore is offline or the system is unconfigured, a SerenityVersion range, and an
 * authorization resource type override.
 */
package com.meldavik.vms.serenity.handler.common;

import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SystemRepresentation;
import com.meldavik.vms.serenity.util.SerenityVersion;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SystemLink {

	SystemRepresentation.Rel value();

	/**
	 * Defaults to four product types, so a user of the annotation must list modes explicitly to
	 * narrow or widen that set.
	 */
	ProductInformation.ProductType[] modes() default { ProductInformation.ProductType.VXPRO,
			ProductInformation.ProductType.VXCORE, ProductInformation.ProductType.VXS,
			ProductInformation.ProductType.VXANALYTICS };

	boolean hideWhenDatastoreOffline() default true;

	boolean hideWhenSystemUnconfigured() default true;

	/**
	 * With neither bound given, the range runs from V2_0 to NEXT.
	 */
	SerenityVersion since() default SerenityVersion.V2_0;
	SerenityVersion until() default SerenityVersion.NEXT;

	/**
	 * NONE is the default, which is the value a user leaves in place when no override is wanted.
	 */
	ResourceTypeEnum overrideAuthType() default ResourceTypeEnum.NONE;
}
