package com.meldavik.vms.integrations.client.responses;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.meldavik.vms.integrations.accesscontrol.types.AccessPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of an access-control system's access points: the page number (from 1) and the number
 * of pages there are.
 */
public class ACSGetAccessPointListResponse extends IntegrationResponse {

    @JsonProperty("AccessPoints")
    private List<AccessPoint> accessPoints = new ArrayList<>();

    @JsonProperty("Page")
    private int page;

    @JsonProperty("Pages")
    private int pages;

    public List<AccessPoint> getAccessPoints() {
        return accessPoints;
    }

    public int getPage() {
        return page;
    }

    public int getPages() {
        return pages;
    }
}
