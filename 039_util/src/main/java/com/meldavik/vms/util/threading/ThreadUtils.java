package com.meldavik.vms.util.threading;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ThreadFactory;

public class ThreadUtils {

    private ThreadUtils() {
    }

    /**
     * Names each new thread from nameFormat and a count from 0, e.g. "FillTool-%d" gives
     * FillTool-0, FillTool-1 ...
     */
    public static ThreadFactory newNamingThreadFactory(String nameFormat) {
        return new ThreadFactoryBuilder().setNameFormat(nameFormat).build();
    }

    /**
     * The frames from index from up to, but not including, index to, one per line; indexes
     * past the end of the stack are left out. printStack(Thread.currentThread().getStackTrace(),
     * 1, 6) shows the caller and the four frames above it, without getStackTrace itself.
     */
    public static String printStack(StackTraceElement[] stack, int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = Math.max(from, 0); i < Math.min(to, stack.length); i++) {
            sb.append("\tat ").append(stack[i]).append('\n');
        }
        return sb.toString();
    }
}
