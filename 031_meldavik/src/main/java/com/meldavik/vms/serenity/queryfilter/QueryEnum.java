package com.meldavik.vms.serenity.queryfilter;

/**
 * One query parameter a collection accepts. Each resource's enum of these is handed to
 * UltraFilter, which looks the parameters of a request up by {@link #getName()}.
 */
public interface QueryEnum {

    /**
     * The query parameter name, e.g. "name" or "_system_id".
     */
    String getName();

    /**
     * How the parameter is applied: a DbFilter or AdvDbFilter becomes part of the database query,
     * {@link QueryFilter#POST_FILTER} is checked on the translated resources, and
     * {@link QueryFilter#IMPLEMENTED_BY_HANDLER} is read by the handler itself.
     */
    QueryFilter getFilter();

    /**
     * Whether the parameter may be named in "sort".
     */
    boolean isSortable();

    /**
     * Whether the parameter may appear in an advanced "q" filter expression.
     */
    boolean validForQFilter();
}
