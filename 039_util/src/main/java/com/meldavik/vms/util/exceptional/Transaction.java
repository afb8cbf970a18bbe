package com.meldavik.vms.util.exceptional;

import com.google.common.base.Optional;

import java.util.Map;
import java.util.TreeMap;

/**
 * 
 * This class allows you to concisely register actions to be undone if one is to spontaneously interrupt the normal execute flow
 * via a throw in order to revert to the last know good state
 * 
 * The idea is to show intent: (I am going to change some stuff, maybe I will throw)
 * (if end() was reached, nothing happens on close
 * otherwise, on close all registered rollback actions are run)
 */
public class Transaction<X extends Exception> implements AutoCloseable {

    /**
     * A TreeMap, so rollback actions run in ascending order of their execute order, not in the
     * order they were registered.
     */
    private Map<Integer, Action> actions;

    private Optional<Class<X>> ex;

    private int defaultExecuteOrder = 0;

    private Transaction(Class<X> ex) {
        actions = new TreeMap<>();
        this.ex = Optional.fromNullable(ex);
    }

    private Transaction() {
        actions = new TreeMap<>();
        ex = Optional.absent();
    }

    public static <T extends Exception> Transaction<T> begin(Class<T> ex) {
        return new Transaction<>(ex);
    }

    public static Transaction<RuntimeException> begin() {
        return new Transaction<>();
    }

    /**
     * Each register method returns this transaction, so a first action can be registered where
     * the transaction is begun, e.g. Transaction.begin().registerRollbackAction(driver::close).
     */
    public <T, S extends T> Transaction<X> registerRollbackAction(Acceptor<T> accept, S thing) {
        return registerRollbackAction(new AcceptorAction<>(accept, thing));
    }

    public Transaction<X> registerRollbackAction(Action action) {
        // Default orders count up from zero, so unnumbered actions roll back
        // first-registered-first.
        actions.put(defaultExecuteOrder++, action);
        return this;
    }

    public Transaction<X> registerRollbackAction(Action action, int executeOrder) {
        // Reusing an existing order replaces the action already stored under it.
        actions.put(executeOrder, action);
        // Keeps later default registrations after every explicit order, e.g. after order 5 the
        // next default is 6.
        defaultExecuteOrder = Math.max(defaultExecuteOrder, executeOrder + 1);
        return this;
    }

    /**
     * Marks success: with the actions cleared, close has nothing to roll back.
     */
    public void end() {
        actions.clear();
    }

    @Override
    public void close() throws X {
        Suppressor sup = Suppressor.start();
        // Every action runs even if earlier ones fail; their exceptions are collected rather than
        // thrown.
        for (Action act : actions.values()) {
            sup.doSuppressed(act);
        }
        if (ex.isPresent()) {
            // Rethrows the declared exception type X if one occurred, before falling back to
            // finish's RuntimeException.
            sup.check(ex.get());
        }
        sup.finish();
    }

}
