/*
 * Holds the fixed set of resource types that are accepted as rule-engine source references; the
 * private constructor prevents instantiation.
 */
package com.meldavik.vms.business.api;

import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;

public class RuleEngineConstants {

  private RuleEngineConstants() {

  }

  /**
   * The set is immutable, so membership checks against it always see these seven types.
   */
  public static final ImmutableSet<ResourceTypeEnum> SUPPORTED_SOURCE_REF_TYPES = ImmutableSet.of(
      ResourceTypeEnum.DEVICE,
      ResourceTypeEnum.DATA_SOURCE,
      ResourceTypeEnum.TAG,
      ResourceTypeEnum.DATA_STORAGE,
      ResourceTypeEnum.ALARM_INPUT,
      ResourceTypeEnum.RELAY_OUTPUT,
      ResourceTypeEnum.MONITOR
  );

}
