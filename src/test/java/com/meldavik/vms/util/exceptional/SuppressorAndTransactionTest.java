package com.meldavik.vms.util.exceptional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class SuppressorAndTransactionTest {

    @Test
    void everyStepRunsAndFinishReportsAllFailures() {
        List<String> ran = new ArrayList<>();
        IOException io = new IOException("disk");
        RuntimeException finish = assertThrows(RuntimeException.class, () -> Suppressor.start()
                .doSuppressed(() -> {
                    ran.add("a");
                    throw io;
                })
                .doSuppressedForEach(Arrays.asList("b", "c"), s -> {
                    ran.add(s);
                    throw new IllegalStateException(s);
                })
                .doSuppressedForEach(Arrays.asList("d").stream(), ran::add)
                .conditionallyDoSuppressed(false, () -> ran.add("never"))
                .finish());
        assertEquals(Arrays.asList("a", "b", "c", "d"), ran);
        assertEquals(3, finish.getSuppressed().length);
        assertSame(io, finish.getSuppressed()[0]);

        // Nothing failed: finish returns.
        Suppressor.start().doSuppressed(() -> ran.add("e")).finish();
    }

    @Test
    void checkThrowsTheWantedTypeAndSuppressReportsWithoutThrowing() {
        IOException io = new IOException("disk");
        IOException thrown = assertThrows(IOException.class, () -> Suppressor.start()
                .doSuppressed(() -> {
                    throw new IllegalStateException("first");
                })
                .doSuppressed(() -> {
                    throw io;
                })
                .check(IOException.class));
        assertSame(io, thrown);
        assertEquals(1, thrown.getSuppressed().length);

        Suppressor suppressor = Suppressor.start();
        assertEquals(Optional.of(7), suppressor.trySuppressed(() -> 7));
        assertEquals(Optional.empty(), suppressor.trySuppressed(() -> {
            throw new IOException("gone");
        }));
        List<String> logged = new ArrayList<>();
        suppressor.doSuppressed(() -> {
            throw new IllegalArgumentException("bad");
        }).suppress(logged::add);
        assertEquals(2, logged.size());
        assertTrue(logged.get(1).contains("IllegalArgumentException: bad"), logged.get(1));
    }

    @Test
    void rollbackRunsOnlyWithoutEndInExecuteOrderAndRethrowsTheDeclaredType() throws IOException {
        List<Integer> undone = new ArrayList<>();
        try (Transaction<RuntimeException> tx = Transaction.begin().registerRollbackAction(() -> undone.add(1))) {
            tx.end();
        }
        assertTrue(undone.isEmpty());

        assertThrows(IllegalStateException.class, () -> {
            try (Transaction<RuntimeException> tx = Transaction.begin()) {
                tx.registerRollbackAction(() -> undone.add(5), 5);
                tx.registerRollbackAction(() -> undone.add(1), 1);
                tx.registerRollbackAction(undone::add, 6);
                throw new IllegalStateException("half done");
            }
        });
        // In execute order, not registration order; an unnumbered action comes after the highest
        // order given so far.
        assertEquals(Arrays.asList(1, 5, 6), undone);

        IOException io = new IOException("cannot delete");
        IOException thrown = assertThrows(IOException.class, () -> {
            try (Transaction<IOException> tx = Transaction.begin(IOException.class)) {
                tx.registerRollbackAction(() -> {
                    throw io;
                });
                tx.registerRollbackAction(() -> undone.add(99));
            }
        });
        assertSame(io, thrown);
        assertEquals(99, undone.get(undone.size() - 1));
    }
}
