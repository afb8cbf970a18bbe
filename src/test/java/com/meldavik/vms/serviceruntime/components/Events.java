package com.meldavik.vms.serviceruntime.components;

import java.util.ArrayList;
import java.util.List;

public class Events {
    private static final List<String> EVENTS = new ArrayList<>();

    public static synchronized void add(String event) {
        EVENTS.add(event);
    }

    public static synchronized List<String> takeAll() {
        List<String> events = new ArrayList<>(EVENTS);
        EVENTS.clear();
        return events;
    }
}
