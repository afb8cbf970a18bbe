package com.meldavik.vms.util.threading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class ParallelUtilTest {

    @Test
    void anElementThatThrowsDoesNotKeepTheOthersFromBeingDone() throws Exception {
        // As archive recovery walks the folders of a volume: one unreadable folder is logged and skipped.
        Set<String> done = ConcurrentHashMap.newKeySet();
        assertTrue(ParallelUtil.doForEachParallel(Stream.of("a", "broken", "c", "d"), folder -> {
            if (folder.equals("broken")) {
                throw new IOException("cannot read " + folder);
            }
            done.add(folder);
        }, 2).awaitTermination(10, TimeUnit.SECONDS));
        assertEquals(Set.of("a", "c", "d"), done);
    }
}
