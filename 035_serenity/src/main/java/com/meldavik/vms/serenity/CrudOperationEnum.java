package com.meldavik.vms.serenity;

/**
 * The operation a relation or a permission check stands for: following a link reads, posting to an
 * "add" link creates, "edit" updates and "delete" removes.
 */
public enum CrudOperationEnum {
    CREATE,
    READ,
    UPDATE,
    DELETE
}
