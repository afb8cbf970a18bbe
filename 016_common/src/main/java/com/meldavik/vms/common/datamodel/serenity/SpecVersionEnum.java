/*
 * Lists the specification versions that SpecVersion can name, ordered from 1.0 up through the 3.0
 * patch releases.
 */
package com.meldavik.vms.common.datamodel.serenity;

public enum SpecVersionEnum {

    v1_0_FINAL,
    v1_1_FINAL,
    v1_2_FINAL,
    v1_3_FINAL,
    v1_4_FINAL,
    v2_0_FINAL,
    v3_0_x,
    v3_0_1,
    v3_0_2,
    v3_0_3,
    v3_0_4,
    v3_0_5,
    v3_0_6,
    v3_0_7,
    v3_0_8,
    v3_0_9,
    v3_0_10,
    v3_0_11,
    v3_0_12,
    v3_0_13,
    v3_0_14,
    v3_0_15,
    v3_0_16,
    v3_0_17,
    v3_0_18,
    v3_0_19;
}
