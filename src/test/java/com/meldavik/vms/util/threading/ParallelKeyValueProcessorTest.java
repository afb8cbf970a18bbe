package com.meldavik.vms.util.threading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ParallelKeyValueProcessorTest {

    @Test
    void valuesOfOneKeyInOrderWhileOtherKeysGoOn() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(4);
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        ParallelKeyValueProcessor<Integer> processor = new ParallelKeyValueProcessor<>(2, (key, value) -> {
            if (key.equals("a") && value == 1) {
                await(release);
            }
            seen.add(key + value);
            done.countDown();
        });
        try {
            processor.submit("a", 1);
            processor.submit("a", 2);
            processor.submit("a", 3);
            processor.submit("b", 1);
            // "b" does not wait for the stuck "a", and "a" 2 does not overtake "a" 1.
            assertTrue(waitFor(() -> seen.contains("b1")));
            assertEquals(Collections.singletonList("b1"), seen);
            release.countDown();
            assertTrue(done.await(5, TimeUnit.SECONDS));
            assertEquals(Arrays.asList("b1", "a1", "a2", "a3"), seen);
        } finally {
            processor.shutdown();
        }
    }

    @Test
    void submitIfAbsentDropsOnlyWhileTheKeyHasAValueWaiting() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        List<Integer> seen = Collections.synchronizedList(new ArrayList<>());
        ParallelKeyValueProcessor<Integer> processor = new ParallelKeyValueProcessor<>(1, (key, value) -> {
            started.countDown();
            await(release);
            seen.add(value);
        });
        try {
            processor.submit("device", 1);
            assertTrue(started.await(5, TimeUnit.SECONDS));
            // 1 is in progress, not waiting, so 2 is queued; 3 finds 2 waiting and is dropped.
            assertEquals(1, processor.submitIfAbsent("device", 2));
            assertEquals(1, processor.submitIfAbsent("device", 3));
            assertEquals(2, processor.submit("device", 4));
            release.countDown();
            assertTrue(waitFor(() -> seen.size() == 3));
            assertEquals(Arrays.asList(1, 2, 4), seen);
        } finally {
            processor.shutdown();
        }
    }

    private static void await(CountDownLatch latch) {
        try {
            latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    private static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }
}
