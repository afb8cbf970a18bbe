package com.meldavik.vms.serenity.queryfilter;

/**
 * How a query parameter ({@link QueryEnum}) is applied to a request. Implementations are DbFilter
 * and AdvDbFilter, which become part of the database query; the two constants below mark
 * parameters that the database query does not handle.
 */
public interface QueryFilter {

    /**
     * The parameter is tested on the translated resources, by the resource field of the same name.
     */
    QueryFilter POST_FILTER = new Marker("POST_FILTER");

    /**
     * The handler reads the parameter and applies it itself.
     */
    QueryFilter IMPLEMENTED_BY_HANDLER = new Marker("IMPLEMENTED_BY_HANDLER");

    /**
     * The filter of the two constants: it builds nothing.
     */
    final class Marker implements QueryFilter {
        private final String name;

        private Marker(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
