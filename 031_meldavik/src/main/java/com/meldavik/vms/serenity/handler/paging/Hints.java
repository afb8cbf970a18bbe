package com.meldavik.vms.serenity.handler.paging;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Where a page stands, carried from page to page in the query parameters of the NEXT link, so no
 * paging state is kept on the server: h_u is the unique key of the last row served, h_i the index
 * of the first row of the page, h_d the paging direction and h_t the total item count when it is
 * known.
 */
public class Hints {

    public static final String LAST_UNIQUE = "h_u";
    public static final String START_INDEX = "h_i";
    public static final String DIRECTION = "h_d";
    public static final String TOTAL_ITEMS = "h_t";

    /**
     * Pages follow the rows already served, in the order of the query.
     */
    public static final String FORWARD = "next";

    public Optional<String> lastUnique = Optional.empty();
    public Integer startIndex = 0;
    public String direction = FORWARD;
    public Optional<Integer> totalItems = Optional.empty();

    /**
     * Reads the hints of a request; a missing or unreadable hint keeps its first-page value.
     */
    static Hints parse(Map<String, List<String>> queryParameters) {
        Hints hints = new Hints();
        hints.lastUnique = first(queryParameters, LAST_UNIQUE);
        first(queryParameters, START_INDEX).flatMap(Hints::toInt)
                .filter(i -> i >= 0)
                .ifPresent(i -> hints.startIndex = i);
        first(queryParameters, DIRECTION).ifPresent(d -> hints.direction = d);
        hints.totalItems = first(queryParameters, TOTAL_ITEMS).flatMap(Hints::toInt);
        return hints;
    }

    private static Optional<String> first(Map<String, List<String>> queryParameters, String key) {
        List<String> values = queryParameters.get(key);
        return values == null || values.isEmpty() ? Optional.empty() : Optional.ofNullable(values.get(0));
    }

    private static Optional<Integer> toInt(String value) {
        try {
            return Optional.of(Integer.valueOf(value));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }
}
