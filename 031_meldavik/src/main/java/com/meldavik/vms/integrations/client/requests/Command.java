package com.meldavik.vms.integrations.client.requests;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The command of an {@link IntegrationRequest}: its name, an optional filter on the items it
 * concerns (null for all), and the page of the results asked for, counted from 1.
 */
public class Command {

    @JsonProperty("Filter")
    private final String filter;

    @JsonProperty("Name")
    private final String name;

    @JsonProperty("Page")
    private final int page;

    public Command(String filter, String name, int page) {
        this.filter = filter;
        this.name = name;
        this.page = page;
    }

    public String getFilter() {
        return filter;
    }

    public String getName() {
        return name;
    }

    public int getPage() {
        return page;
    }
}
