/*
 * Names each RuleEngineEvent field that can be referred to by name.
 */
package com.meldavik.vms.rulesMatcher;

public enum RuleEngineEventField {
  situationType,sourceDeviceId,sourceUserName,generatorDeviceId,properties,minuteOfDay,dayOfWeek,eventTimeEpochSeconds
}
