/*
 * Builds per-request filtering, sorting and limiting for a resource listing from the request's
 * query parameters. create indexes the resource's field enum plus the shared base fields, and the
 * QueryEnum constants, by name; newInstance then parses one UriInfo into an Instance. Each mapped
 * parameter can add a database operation, a pre-filter predicate on database rows and a
 * post-filter predicate on transformed resources. "q" expressions feed both the database query and
 * the post-filter. The caller runs getQuery against the database, then passes the resulting stream
 * through process, which applies the pre-filter, the pre-sort, the transform, the post-filter and
 * the post-sort, in that order.
 */
package com.meldavik.vms.serenity.queryfilter;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableListMultimap;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.query.AdvancedFilterExpressionParser;
import com.meldavik.vms.serenity.query.SimpleExpressionNode;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.util.expressions.LogicOperation;
import com.meldavik.vms.util.expressions.LogicalContradiction;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.OperatorEnum;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A utility class for building a filter that works with Resources and DB queries
 *
 * @param <T>
 *            Resource type used against
 * @param <DbType>
 *            Type of the DB table
 */
public class UltraFilter<T extends SerenityResource, DbType> {

    private static final Logger LOG = LoggerFactory.getLogger(UltraFilter.class);
    /**
     * Keyed by QueryEnum name; incoming parameter and sort names are passed through keyRemapper
     * before lookup here.
     */
    private Map<String, QueryEnum> qMapping;
    /**
     * Keyed by field name, including the base resource fields; used for in-memory predicates and
     * sort accessors.
     */
    private Map<String, SerenityField<T>> fieldMapper;
    private Function<String, String> keyRemapper = Function.identity();
    /**
     * A field appended as an ascending tie-breaker whenever sorting is done in memory, unless the
     * request already sorts on it.
     */
    private Optional<SerenityField<T>> optionalUniqSort = Optional.empty();

    public class Instance {
        /**
         * Starts as AND, so every operation added for a parameter or "q" expression must hold for
         * a row to be returned.
         */
        private Query<DbType> query = Query.and();
        /**
         * Applied to database rows before they are transformed; starts by accepting everything and
         * is narrowed with and().
         */
        private Predicate<DbType> preFilterPredicate = (t) -> (true);
        /**
         * Applied to transformed resources; starts by accepting everything and is narrowed with
         * and().
         */
        private Predicate<T> postFilterPredicate = (t) -> (true);
        private Optional<Comparator<DbType>> preSort = Optional.empty();
        private SortExpression<T> postSort = new SortExpression<>();
        private Optional<Integer> limitOpt = Optional.empty();
        private UriInfo uri;
        private boolean useDbSort = true;
        private Optional<UserInfo> currentUser;

        private Instance(UriInfo uri, Optional<UserInfo> currentUser) {
            this.uri = uri;
            this.currentUser = currentUser;
            MultivaluedMap<String, String> qp = uri.getQueryParameters();
            // Only the first value of each parameter is kept. If two parameter names remap to the
            // same key, Collectors.toMap throws IllegalStateException.
            Map<String, String> remappedQp = qp.entrySet().stream().collect(
                    Collectors.toMap(e -> UltraFilter.this.keyRemapper.apply(e.getKey()), e -> e.getValue().get(0)));

            for (Map.Entry<String, String> e : remappedQp.entrySet()) {
                if (qMapping.containsKey(e.getKey())) {
                    QueryEnum qe = qMapping.get(e.getKey());
                    QueryFilter qf = qe.getFilter();

                    // At most one of these three filter kinds applies per parameter. A QueryFilter
                    // of any other kind adds nothing to the query or the pre-filter.
                    if (qf instanceof DbFilter) {
                        Operation<?> queryPart = ((DbFilter<?>) qf).buildQueryPart(e.getValue(), OperatorEnum.EQ);
                        query.addOperation((Operation<DbType>) queryPart);
                    } else if (qf instanceof AdvDbFilter) {
                        // Fails fast with IllegalStateException when an AdvDbFilter parameter
                        // arrives without a user.
                        Preconditions.checkState(currentUser.isPresent(), "Misconfiguration: must provide user for AdvDbFilter");
                        query.addOperation((((AdvDbFilter<DbType>) qf).filterFor(currentUser.get(), e.getValue())));
                    } else if (qf instanceof PreFilter) {
                        preFilterPredicate = preFilterPredicate
                                .and(((PreFilter<DbType>) qf).filterFor(e.getValue(), currentUser.orElse(null)));
                    }

                    // This runs in addition to the database part, so a mapped field is checked
                    // both in the query and again on the resulting resources.
                    if (fieldMapper.containsKey(e.getKey())) {
                        SerenityField<T> serenityField = fieldMapper.get(e.getKey());
                        postFilterPredicate = postFilterPredicate.and(buildFieldFilterPredicate(serenityField, e.getValue()));
                    } else if (e.getKey().equals("modified_since")) {
                        postFilterPredicate = postFilterPredicate.and(buildModifiedSincePredicate(e.getValue()));
                    }
                }
            }
            // "q" is read from the raw parameters, not the remapped map, so every value is used
            // and the key itself is never remapped.
            if (qp.containsKey("q")) {
                for (String q : qp.get("q")) {// note: we need to be able to support a list of
                                              // q's
                    Operation<T> expr = AdvancedFilterExpressionParser.parse(q, fieldMapper, keyRemapper);
                    Optional<Operation<DbType>> dbOp = DbFilter.convertToDbFilter(qMapping, expr, currentUser.orElse(null));
                    if (dbOp.isPresent()) {
                        query.addOperation(dbOp.get());
                        LOG.debug("Advanced query filter successfully converted to db query");
                    }
                    // The database part of an expression may be partial (see convertToDbFilter),
                    // so the full expression is also applied in memory when a predicate can be
                    // built.
                    Optional<Predicate<T>> predicate = AdvancedFilterExpressionParser.makePredicate(expr);
                    if (predicate.isPresent()) {
                        postFilterPredicate = postFilterPredicate.and(predicate.get());
                    }
                }
            }

            if (qp.containsKey("count")) {
                // A non-numeric count makes Integer.parseInt throw NumberFormatException.
                int limit = Integer.parseInt(qp.getFirst("count"));
                LOG.trace("limiting to {}", limit);
                limitOpt = Optional.of(limit);
            }
            // Sorting is parsed after the limit is known. The limit goes on the database query
            // only when the database also sorts; otherwise rows would be cut before the in-memory
            // sort.
            parseSort(qp, false);
            if (useDbSort) {
                limitOpt.ifPresent(query::limit);
            }
        }

        private Predicate<? super T> buildModifiedSincePredicate(String value) {
            try {
                // Joda's DateTime parses the string. The predicate keeps only resources whose
                // last-modified time is present and strictly later.
                DateTime time = new DateTime(value);
                return (r) -> r.getLastModified().isPresent() && r.getLastModified().get().isAfter(time);
            } catch (RuntimeException ex) { // note: whenever DateTime attempts to parse an
                                            // invalid value, it throws an unchecked
                                            // IllegalArgumentException
                return LogicalContradiction.predicate();
            }
        }

        /**
         * The request's query parameters that this filter applies (those it maps, and every "q"),
         * under their names as given, so a link can carry the same filter.
         */
        public ImmutableListMultimap<String, String> getRecognizedQueryParameters() {
            ImmutableListMultimap.Builder<String, String> recognized = ImmutableListMultimap.builder();
            uri.getQueryParameters().forEach((name, values) -> {
                if ("q".equals(name) || qMapping.containsKey(keyRemapper.apply(name))) {
                    recognized.putAll(name, values);
                }
            });
            return recognized.build();
        }

        /**
         * Returns a stream of T from a stream of db
         */
        public Stream<T> process(Stream<DbType> stream, BiFunction<UriInfo, DbType, Optional<T>> transform) {
            // Pre-filter in all cases first
            stream = stream.filter(preFilterPredicate);
            if (preSort.isPresent()) {
                stream = stream.sorted(preSort.get());
            }

            // Transforms that return empty drop the row before post-filtering.
            return process(
                    stream.map(t -> transform.apply(this.uri, t)).filter(Optional::isPresent).map(Optional::get));
        }

        /**
         * Returns a stream of T from a stream of db
         */
        public Stream<T> process(Stream<DbType> stream, Function<DbType, Optional<T>> transform) {
            // Adapts a transform that ignores the UriInfo to the two-argument form above.
            return process(stream, (u, t) -> transform.apply(t));
        }

        /**
         * Returns a stream of T from a stream of T (filters memory query predicate)
         */
        public Stream<T> process(Stream<T> stream) {
            Stream<T> ret = stream.filter(postFilterPredicate);
            if (postSort.isValid()) {
                ret = ret.sorted(postSort);
            }

            return ret;
        }

        /**
         * Returns the {@link Query} Object used by the filter instance
         */
        public Query<DbType> getQuery() {
            return query;
        }

        /**
         * Requests that sorting not be done in the database
         */
        public void forceMemorySort() {
            // Re-parses the sort parameter and routes every clause to in-memory comparators. The
            // database order and limit come off the query, as the limit would truncate the set
            // before it is sorted.
            parseSort(this.uri.getQueryParameters(), true);
            // parseSort sets useDbSort itself; this assignment runs afterwards so in-memory
            // sorting holds regardless of the sort keys.
            useDbSort = false;
            query.getOrder().clear();
            query.limit(null);
        }

        /**
         * useDbSort becomes true only when every sort key maps to a DbFilter. For example, with
         * two sort keys where the second maps to a PreFilter, both clauses are sorted in memory. A
         * key that is unknown or not sortable fails the request with BadRequest. With no "sort"
         * parameter nothing changes.
         */
        private void parseSort(MultivaluedMap<String, String> queryParameters, boolean forceMemorySort) {
            if (queryParameters.containsKey("sort")) {
                String sort = queryParameters.getFirst("sort");

                List<Pair<String, Boolean>> sortClauses = (SortExpression.parseSort(sort));
                useDbSort = sortClauses.stream().map(Pair::getLeft).allMatch(key -> {
                    QueryEnum qe = qMapping.get(UltraFilter.this.keyRemapper.apply(key));
                    com.meldavik.vms.serenity.handler.common.Preconditions.checkCondition(qe != null && qe.isSortable(),
                            com.meldavik.vms.serenity.handler.common.Preconditions.BadRequest,
                            "Invalid sort key " + key);
                    return qe.getFilter() instanceof DbFilter;
                });
                if (!useDbSort || forceMemorySort) {
                    configureMemorySort(sortClauses);
                } else {
                    configureDbSort(sortClauses);
                }
            }
        }

        /**
         * Called only when every key maps to a DbFilter, which makes the cast below hold. A right
         * value of true means ascending.
         */
        private void configureDbSort(List<Pair<String, Boolean>> sortClauses) {
            for (Pair<String, Boolean> sortParts : sortClauses) {
                String key = UltraFilter.this.keyRemapper.apply(sortParts.getLeft());
                DbField<DbType> field = ((DbFilter<DbType>) qMapping.get(key).getFilter()).getField();
                if (sortParts.getRight()) {
                    query.orderAsc(field);
                } else {
                    query.orderDesc(field);
                }
            }

        }

        private void configureMemorySort(List<Pair<String, Boolean>> sortClauses) {
            for (Pair<String, Boolean> sortParts : sortClauses) {
                String key = UltraFilter.this.keyRemapper.apply(sortParts.getLeft());
                if (qMapping.containsKey(key)) {
                    QueryEnum qe = qMapping.get(key);
                    QueryFilter qf = qe.getFilter();
                    // A PreFilter key sorts database rows by whether its predicate for the value
                    // "true" holds; Boolean.compare puts false before true. The clause's direction
                    // is not used, and a later PreFilter key replaces an earlier one.
                    if (qf instanceof PreFilter) {
                        Predicate<DbType> p = ((PreFilter<DbType>) qf).filterFor("true", currentUser.orElse(null));
                        Comparator<DbType> comparator = (one, two) -> {
                            return Boolean.compare(p.test(one), p.test(two));
                        };
                        preSort = Optional.of(comparator);
                        continue;
                    }
                    SerenityField<T> field = fieldMapper.get(key);
                    // Other keys sort resources in memory using the field's accessor, in the
                    // clause's direction.
                    postSort.addClause(field.getAccessor(), sortParts.getRight());

                } else { // field doesn't exist
                    throw new BadRequestException("Invalid sort field specified");
                }
            }

            optionalUniqSort.ifPresent((SerenityField<T> uniq) -> {
                // The check compares the sort key as given, before remapping, against the unique
                // field's name.
                if (!sortClauses.stream().anyMatch(p -> p.getKey().equals(uniq.getName()))) {
                    postSort.addClause(uniq.getAccessor(), true);
                }
            });
        }

        /**
         * Returns true if the request wants to page the results
         */
        public boolean requestsPaging() {
            return limitOpt.isPresent();
        }

        /**
         * Returns number of items requested. If pagination is not requested, will return Integer.MAX_VALUE
         */
        public int getCount() {
            // Without a "count" parameter this returns Integer.MAX_VALUE.
            return limitOpt.orElse(Integer.MAX_VALUE);
        }

        /**
         * If this instance can be sorted in the DB, returns true. Otherwise will use memory sorting
         */
        public boolean canSortInDb() {
            return useDbSort;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper("FilterInstance")
                    .add("uri", uri.getRequestUri())
                    .add("dbsort", useDbSort)
                    .add("limit", limitOpt.orElse(null))
                    .omitNullValues().toString();
        }
    }

    private UltraFilter(Map<String, SerenityField<T>> fields, Map<String, QueryEnum> qMapping, Function<String, String> keyRemapper) {
        this.fieldMapper = fields;
        this.qMapping = qMapping;
        this.keyRemapper = keyRemapper;
    }

    public static <T extends SerenityResource, DbType> UltraFilter<T, DbType> create(
            Class<? extends SerenityField<T>> fieldEnum, Class<? extends QueryEnum> queryEnum) {
        return create(fieldEnum, queryEnum, Function.identity());
    }

    public static <T extends SerenityResource, DbType> UltraFilter<T, DbType> create(
            Class<? extends SerenityField<T>> fieldEnum, Class<? extends QueryEnum> queryEnum, Function<String, String> keyRemapper) {

        Stream<SerenityField<T>> baseFields = getBaseFields();
        // Field-enum constants and base fields are merged by name; a name that appears twice makes
        // Collectors.toMap throw IllegalStateException.
        Map<String, SerenityField<T>> fields = Stream
                .concat(Arrays.stream(fieldEnum.getEnumConstants()), baseFields)
                .collect(Collectors.toMap(f -> f.getName(), Function.identity()));

        Map<String, QueryEnum> queryMapping = Arrays.stream(queryEnum.getEnumConstants()).collect(
                Collectors.toMap(QueryEnum::getName, Function.identity()));

        return new UltraFilter<>(fields, queryMapping, keyRemapper);
    }

    @SuppressWarnings("unchecked")
    private static <T extends SerenityResource> Stream<SerenityField<T>> getBaseFields() {
        // The unchecked cast lets the shared base fields sit in the same map as the
        // resource-specific fields.
        return Arrays.stream(SerenityResource.BaseFieldEnum.values()).map(f -> (SerenityField<T>) f);
    }

    public Instance newInstance(UriInfo uri, Optional<UserInfo> currentUser) {
        return new Instance(uri, currentUser);
    }

    /**
     * Instances read this while sorting is configured, so only instances created, or switched to
     * memory sort, after this call append the tie-breaker.
     */
    public void setUniq(SerenityField<T> field) {
        optionalUniqSort = Optional.of(field);
    }

    /**
     * An equality check on the field against the raw value. If no predicate can be built for it,
     * the result rejects every resource.
     */
    private static <R extends SerenityResource> Predicate<R> buildFieldFilterPredicate(SerenityField<R> field, String value) {
        return SimpleExpressionNode.<R> makePredicate(new LogicOperation<>(field, OperatorEnum.EQ, value))
                .orElse((t) -> false);
    }
}
