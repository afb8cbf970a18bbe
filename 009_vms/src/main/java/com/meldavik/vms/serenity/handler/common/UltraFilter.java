/*
 * Turns a request's query parameters into two filtering stages for one resource type: a database
 * Query over DbType rows, and in-memory predicates and sorting over the converted resources. A
 * Builder registers query mappings (parameter key to database field, with optional value
 * conversion), boolean pre-filters over rows, a key remapper and an optional last-modified field,
 * and build() fixes these into an UltraFilter. Each newInstance call reads one request's
 * parameters once, in its constructor, and fills the Instance state. getQuery exposes the built
 * query, and process takes fetched rows through pre-filters and pre-sort, conversion, then
 * post-filters and post-sort; getCount and canSortInDb report what paging and ordering went into
 * the query.
 */
package com.meldavik.vms.serenity.handler.common;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.query.AdvancedFilterExpressionParser;
import com.meldavik.vms.serenity.query.SimpleExpressionNode;
import com.meldavik.vms.serenity.queryfilter.SortExpression;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.util.expressions.LogicOperation;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.OperatorEnum;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.TagUtil;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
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
 * This class allows many commonly used filters for Serenity APIs to be
 * implemented by quickly configuring instances of this class. It supports
 * <li><p>
 * simple field filters
 * </p>
 * <li><p>
 * advanced query filter (q)
 * </p>
 * <li><p>
 * modified_since
 * </p>
 * <li><p>
 * sort
 * </p>
 * <li><p>
 * count
 * </p>
 * <li>
 * <p>
 * type-specific pre- and post-filters
 * </p>
 *
 * The following should be defined in order to use this:
 * <dl>
 * <dt>SerenityResource DTO subclass</dt>
 * <dd>the resource being returned</dd>
 * <dt>SerenityField<T> enum subclass</dt>
 * <dd>enum of fields that can be sorted and filtered on</dd>
 * <dt>Database object</dt>
 * <dd>database object</dd>
 * <dt>Various queries</dt>
 * <dd>the queries being handed to the database api</dd>
 * <dt>Builder for UltraFilter object</dt>
 * <dd>instance of {@link Builder}</dd>
 * </dl>
 */
public class UltraFilter<T extends SerenityResource, DbType> {
    private static final Logger LOG = LoggerFactory.getLogger(UltraFilter.class);

    /**
     * Resource fields by name, from the enum constants plus the base fields; used for simple
     * equality filters, the advanced q expression and in-memory sorting.
     */
    private Map<String, SerenityField<T>> fieldMapper;
    /**
     * Boolean row predicates keyed by parameter name; a request selects them with a true/false
     * value, and they can also serve as sort keys.
     */
    private Map<String, Predicate<DbType>> preFilters;
    /**
     * Parameter keys that become database equality conditions and database orderings; a sort key
     * being present here is what lets sorting happen in the query.
     */
    private Map<String, QueryMapping<DbType>> queryMapping;
    /**
     * Applied to incoming parameter keys and sort keys before lookup; the constructor replaces
     * this default.
     */
    private Function<String, String> keyRemapper = Function.identity();
    /**
     * Null unless the builder set one, in which case modified_since also becomes a database
     * condition.
     */
    private DbField<DbType> lastModifiedField;

    /**
     * Pairs a database field with an optional converter from the raw parameter string to the value
     * compared against that field.
     */
    private static class QueryMapping<DbT> {
        DbField<DbT> field;
        Optional<Function<String, Object>> valueMapper;

        QueryMapping(DbField<DbT> field, Function<String, Object> valueMapper) {
            this.field = field;
            this.valueMapper = Optional.ofNullable(valueMapper);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(getClass())
                    .add("field", field)
                    .add("valueMapper", valueMapper.orElse(null))
                    .omitNullValues()
                    .toString();
        }
    }

    /**
     * Holds per-request filtering state, derived once from one request's query parameters; the
     * public methods only read it.
     */
    public class Instance {
        private Query<DbType> query = Query.and();
        private Predicate<DbType> preFilterPredicate;
        private Optional<Predicate<T>> postFilterPredicate = Optional.empty();
        private Optional<Comparator<DbType>> preSort = Optional.empty();
        private SortExpression<T> postSort = new SortExpression<>();
        private Optional<Integer> limitOpt = Optional.empty();
        private UriInfo uri;
        private boolean useDbSort = true;


        /**
         * Order matters: pre-filters and equality conditions come first, then count, post-filters
         * and sort, because the final limit decision reads useDbSort and postFilterPredicate,
         * which the later steps set.
         */
        private Instance(UriInfo uri, Optional<UserInfo> currentUser) {
            this.uri = uri;
            MultivaluedMap<String, String> qp = uri.getQueryParameters();

            // Only the first value of each parameter is kept. Collectors.toMap throws
            // IllegalStateException if two keys remap to the same name, e.g. "resource_name" and
            // "name" under ResourceFilterRemapper.
            Map<String, String> remappedQp = qp.
                    entrySet().
                    stream().
                    collect(Collectors.
                            toMap(e -> keyRemapper.apply(e.getKey()),
                                    e -> e.getValue().get(0)));


            buildPreFilterPredicate(currentUser, remappedQp);

            // Each mapped key becomes an equality operation ANDed into the query; when the mapping
            // has a converter, e.g. DateTime::new for _last_modified, the string is converted
            // before isEqualTo.
            remappedQp.entrySet().stream()
                    .filter(e -> queryMapping.containsKey(e.getKey()))
                    .map(e -> {
                        QueryMapping<DbType> mapping = queryMapping.get(e.getKey());
                        String originalValue = e.getValue();
                        Object realValue = originalValue;

                        if (mapping.valueMapper.isPresent()) {
                            realValue = mapping.valueMapper.get().apply(originalValue);
                        }
                        return mapping.field.isEqualTo(realValue);
                    }).forEach(query::addOperation);


            // Parsed as an ISO date-time, so a malformed value throws from DateTime.parse.
            // getFilterPredicate also enforces the same parameter in memory.
            if (lastModifiedField != null && remappedQp.containsKey("modified_since")) {
                DateTime since = DateTime.parse(remappedQp.get("modified_since"));
                query.addOperation(lastModifiedField.greaterThan(since));
            }

            // Read from the raw parameters, not the remapped map; a non-numeric value throws
            // NumberFormatException.
            if (qp.containsKey("count")) {
                int limit = Integer.parseInt(qp.getFirst("count"));
                LOG.trace("limiting to {}", limit);
                limitOpt = Optional.of(limit);

            }

            // Must run before the limit check below, since any post-filter keeps the limit out of
            // the query.
            postFilterPredicate = getFilterPredicate(remappedQp);
            parseSort(qp);

            // The limit goes into the query only when the database also sorts and no in-memory
            // filter applies; otherwise truncating first would return the wrong or too few rows.
            if (useDbSort && !postFilterPredicate.isPresent()
                    && remappedQp.keySet().stream().noneMatch(k -> preFilters.containsKey(k)
                            || k.equals("all_tags") || k.equals("all_private_tags"))) {
                // Example: count=10&sort=name-asc, with name a query mapping and no other
                // parameters, puts limit 10 in the query; adding modified_since creates a
                // post-filter, so the query stays unlimited and only getCount reports 10.
                limitOpt.ifPresent(query::limit);
            }
        }

        /**
         * Each pre-filter key in the request keeps rows whose predicate result equals the parsed
         * boolean, so flag=true keeps matches and any other value, such as yes, keeps non-matches.
         * All of them are ANDed, and with none the predicate accepts every row.
         */
        private void buildPreFilterPredicate(Optional<UserInfo> currentUser,
                Map<String, String> queryParams) {
            preFilterPredicate = queryParams.entrySet().stream()
                    .filter(e -> preFilters.containsKey(e.getKey()))
                    .map(e -> {
                        boolean value = Boolean.parseBoolean(e.getValue());
                        return (Predicate<DbType>) t -> value == preFilters
                                .get(e.getKey()).test(t);
                    }).reduce(Predicate::and)
                    .orElse(t -> true);

            // all_tags=a,b keeps rows whose public tags include both a and b.
            if (queryParams.containsKey("all_tags")) {
                Set<String> allTags = ImmutableSet.
                        copyOf(queryParams.get("all_tags").split(","));
                preFilterPredicate = preFilterPredicate
                        .and((Predicate<DbType>) t -> TagUtil.getAllPublicTags(t).containsAll(allTags));
            }

            // Private tags depend on the user; with no current user, this predicate rejects every
            // row.
            if (queryParams.containsKey("all_private_tags")) {
                Set<String> allTags = ImmutableSet.
                        copyOf(queryParams.get("all_private_tags").split(","));

                preFilterPredicate = preFilterPredicate
                        .and(currentUser
                                .map(u -> (Predicate<DbType>) t -> TagUtil.getAllPrivateTags(t, u).containsAll(allTags))
                                .orElse(t -> false));

            }
        }

        /**
         * Rows are pre-filtered and pre-sorted before conversion, so the pre-sort order holds
         * unless a post-sort re-sorts the converted resources; rows whose transform yields empty
         * are dropped.
         */
        public Stream<T> process(Stream<DbType> stream, BiFunction<UriInfo, DbType, Optional<T>> transform) {
            stream = stream.filter(preFilterPredicate);

            if (preSort.isPresent()) {
                stream = stream.sorted(preSort.get());
            }

            return process(stream.
                    map(t -> transform.apply(uri, t))
                    .filter(Optional::isPresent)
                    .map(Optional::get));
        }

        /**
         * Same pipeline, for transforms that do not need the request URI.
         */
        public Stream<T> process(Stream<DbType> stream, Function<DbType, Optional<T>> transform) {
            return process(stream, (u, t) -> transform.apply(t));
        }

        /**
         * Applies only the post-filter and post-sort, for streams of already converted resources.
         */
        public Stream<T> process(Stream<T> stream) {
            Stream<T> ret = stream;

            if (postFilterPredicate.isPresent()) {
                ret = ret.filter(postFilterPredicate.get());
            }

            if (postSort.isValid()) {
                ret = ret.sorted(postSort);
            }

            return ret;
        }

        public Query<DbType> getQuery() {
            return query;
        }

        // Sorts in the database only when every sort key has a query mapping
        private void parseSort(MultivaluedMap<String, String> queryParameters) {
            // sort=name-asc,size-desc yields [(name,true),(size,false)]; if size has no query
            // mapping, both clauses go to memory sorting.
            if (queryParameters.containsKey("sort")) {
                String sort = queryParameters.getFirst("sort");
                List<Pair<String, Boolean>> sortClauses = SortExpression.parseSort(sort);
                useDbSort = sortClauses.stream()
                        .map(Pair::getLeft)
                        .allMatch(queryMapping::containsKey);

                if (useDbSort) {
                    configureDbSort(sortClauses);
                } else {
                    configureMemorySort(sortClauses);
                }
            }
        }

        /**
         * Adds one query ordering per clause, in request order, so the first clause is the primary
         * order.
         */
        private void configureDbSort(List<Pair<String, Boolean>> sortClauses) {
            for (Pair<String, Boolean> sortParts : sortClauses) {
                String key = keyRemapper.apply(sortParts.getLeft());
                DbField<DbType> field = queryMapping.get(key).field;
                if (sortParts.getRight()) {
                    query.orderAsc(field);
                } else {
                    query.orderDesc(field);
                }
            }
        }

        /**
         * Resource fields become post-sort clauses. A pre-filter key becomes a row comparator that
         * puts rows failing the predicate before rows passing it, and a later such key replaces an
         * earlier one. Any other key fails the request with 400.
         */
        private void configureMemorySort(List<Pair<String, Boolean>> sortClauses) {
            for (Pair<String, Boolean> sortParts : sortClauses) {
                String key = keyRemapper.apply(sortParts.getLeft());

                if (fieldMapper.containsKey(key)) {
                    postSort.addClause(fieldMapper.get(key).getAccessor(), sortParts.getRight());
                } else if (preFilters.containsKey(key)) {
                    Predicate<DbType> predicate = preFilters.get(key);
                    Comparator<DbType> comparator = (one, two) ->
                            Boolean.compare(predicate.test(one), predicate.test(two));

                    preSort = Optional.of(comparator);
                } else {
                    throw new BadRequestException("Invalid sort field specified");
                }

            }
        }

        /**
         * Collects the in-memory conditions and ANDs them; returns empty when none apply, which
         * allows the limit to go into the query.
         */
        private Optional<Predicate<T>> getFilterPredicate(Map<String, String> queryParameters) {
            Collection<Predicate<T>> and = new ArrayList<>();

            if (queryParameters.containsKey("q")) {
                String q = queryParameters.get("q");
                // Parsed against the same field map and key remapper used for simple filters and
                // sorting.
                Operation<T> expr = AdvancedFilterExpressionParser.parse(q, fieldMapper, keyRemapper);
                LOG.debug("Advanced query is present and parsable: {}", q);
                Optional<Predicate<T>> predicate = AdvancedFilterExpressionParser.makePredicate(expr);

                if (predicate.isPresent()) {
                    and.add(predicate.get());
                }
            }

            // Each resource field named as a parameter adds an equality check against its string
            // value.
            for (String field : fieldMapper.keySet()) {
                if (queryParameters.containsKey(field)) {
                    String value = queryParameters.get(field);
                    Optional<Predicate<T>> predicate =
                            SimpleExpressionNode.makePredicate(new LogicOperation(
                                    fieldMapper.get(field),
                                    OperatorEnum.EQ, value));
                    if (predicate.isPresent()) {
                        and.add(predicate.get());
                    }
                }
            }

            if (queryParameters.containsKey("modified_since")) {
                DateTime dt = DateTime.parse(queryParameters.get("modified_since"));
                // Resources without a last-modified time pass; others must be strictly after the
                // given time.
                and.add(t -> {
                    Optional<DateTime> lastModified = t.getLastModified();
                    if (lastModified.isPresent()) {
                        return lastModified.get().isAfter(dt);
                    } else {
                        return true;
                    }
                });
            }

            return and.stream().reduce(Predicate::and);
        }

        public boolean requestsPaging() {
            return limitOpt.isPresent();
        }

        /**
         * Integer.MAX_VALUE when no count was given, so callers can use getCount without checking
         * requestsPaging.
         */
        public int getCount() {
            return limitOpt.orElse(Integer.MAX_VALUE);
        }

        /**
         * False when a sort key has no query mapping; also true when no sort was requested.
         */
        public boolean canSortInDb() {
            return useDbSort;
        }
    }


    private UltraFilter(Map<String, SerenityField<T>> fields,
            Map<String, QueryMapping<DbType>> queryMapping,
            Map<String, Predicate<DbType>> preFilters,
            Function<String, String> keyRemapper,
            DbField<DbType> lastModifiedField) {
        this.fieldMapper = fields;
        this.queryMapping = queryMapping;
        this.preFilters = preFilters;
        this.keyRemapper = keyRemapper;
        this.lastModifiedField = lastModifiedField;
    }

    /**
     * Builds a filter with only resource fields: no query mappings, pre-filters or last-modified
     * field, so every condition runs in memory and modified_since is checked only on converted
     * resources. toMap throws IllegalStateException if an enum constant and a base field share a
     * name.
     */
    public static <T extends SerenityResource, X> UltraFilter<T, X> create(
            Class<? extends SerenityField<T>> fieldEnum) {
        Stream<SerenityField<T>> baseFields = getBaseFields();

        Map<String, SerenityField<T>> fields = Stream.concat(
                Arrays.stream(fieldEnum.getEnumConstants()),
                baseFields)
                .collect(Collectors.toMap(f -> f.getName(), Function.identity()));

        return new UltraFilter<T, X>(fields, Collections.emptyMap(), Collections.emptyMap(),
                Function.identity(), null);
    }

    private static <T extends SerenityResource, DbType> UltraFilter<T, DbType> create(
            Class<? extends SerenityField<T>> fieldEnum,
            Map<String, QueryMapping<DbType>> queryMapping,
            Map<String, Predicate<DbType>> preFilters,
            Function<String, String> keyRemapper,
            DbField<DbType> lastModifiedField) {
        Stream<SerenityField<T>> baseFields = getBaseFields();

        Map<String, SerenityField<T>> fields = Stream
                .concat(Arrays.stream(fieldEnum.getEnumConstants()), baseFields)
                .collect(Collectors.toMap(f -> f.getName(), Function.identity()));

        return new UltraFilter<T, DbType>(fields, queryMapping, preFilters, keyRemapper, lastModifiedField);
    }

    private static <T extends SerenityResource> Stream<SerenityField<T>> getBaseFields() {
        return Arrays.stream(SerenityResource.BaseFieldEnum.values()).map(f -> f);
    }

    /**
     * No current user is given, so all_private_tags matches nothing.
     */
    public UltraFilter<T, DbType>.Instance newInstance(UriInfo uri) {
        return new Instance(uri, Optional.empty());
    }

    public UltraFilter<T, DbType>.Instance newInstance(UriInfo uri, Optional<UserInfo> currentUser) {
        return new Instance(uri, currentUser);
    }

    /**
     * clazz only fixes DbT for type inference.
     */
    public static <R extends SerenityResource, DbT> Builder<R, DbT> builder(Class<? extends SerenityField<R>> flds,
            Class<DbT> clazz) {
        return new Builder<>(flds);
    }

    public static class Builder<R extends SerenityResource, DbT> {
        private Class<? extends SerenityField<R>> flds;
        private Map<String, QueryMapping<DbT>> queryMapping = new HashMap<>();
        private Map<String, Predicate<DbT>> preFilters = new HashMap<>();
        private Function<String, String> keyRemapper = Function.identity();
        private DbField<DbT> lastModifiedField;

        private Builder(Class<? extends SerenityField<R>> flds) {
            this.flds = flds;
        }

        public Builder<R, DbT> addQueryMapping(String filterKey, DbField<DbT> mappedColumn) {
            return addQueryMapping(filterKey, mappedColumn, null);
        }

        /**
         * A null valueMapper means the raw string is compared; a repeated filterKey replaces the
         * earlier mapping.
         */
        public Builder<R, DbT> addQueryMapping(String filterKey, DbField<DbT> mappedColumn,
                Function<String, Object> valueMapper) {
            queryMapping.put(filterKey, new QueryMapping<>(mappedColumn, valueMapper));
            return this;
        }

        public Builder<R, DbT> addPreFilter(String filterKey, Predicate<DbT> filter) {
            preFilters.put(filterKey, filter);
            return this;
        }

        public Builder<R, DbT> withKeyRemapper(Function<String, String> keyRemapper) {
            this.keyRemapper = keyRemapper;
            return this;
        }

        /**
         * Also registers _last_modified as an equality filter and database sort key, converting
         * its string with DateTime::new.
         */
        public Builder<R, DbT> withLastModifiedField(DbField<DbT> lastModifiedField) {
            queryMapping.put("_last_modified", new QueryMapping<>(lastModifiedField, DateTime::new));
            this.lastModifiedField = lastModifiedField;
            return this;
        }

        public UltraFilter<R, DbT> build() {
            return create(flds, queryMapping, preFilters, keyRemapper, lastModifiedField);
        }
    }

}
