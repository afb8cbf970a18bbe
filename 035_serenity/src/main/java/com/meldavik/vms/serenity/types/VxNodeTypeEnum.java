/*
 * Three node roles, which Jackson serializes under their constant names.
 */
package com.meldavik.vms.serenity.types;

public enum VxNodeTypeEnum {

  UNUSED,
  CORE,
  DATABASE

}
