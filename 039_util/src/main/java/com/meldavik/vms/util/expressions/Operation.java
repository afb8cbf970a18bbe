package com.meldavik.vms.util.expressions;

/**
 * One node of the query language used against the DataStore: a comparison on a field
 * ({@link LogicOperation}), a boolean group of nodes ({@link Expression}), a constant
 * ({@link LogicalTautology}, {@link LogicalContradiction}) or a backend-specific node such as a
 * join. T is the entity type the node applies to. Nodes carry no behaviour of their own; the
 * backend that receives them translates each kind it knows and rejects the rest.
 */
public interface Operation<T> {
}
