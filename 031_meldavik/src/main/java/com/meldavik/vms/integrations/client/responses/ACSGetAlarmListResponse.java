package com.meldavik.vms.integrations.client.responses;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.meldavik.vms.integrations.accesscontrol.types.ACSAlarm;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of an access-control system's alarms: the page number (from 1) and the number of pages
 * there are.
 */
public class ACSGetAlarmListResponse extends IntegrationResponse {

    @JsonProperty("Alarms")
    private List<ACSAlarm> alarms = new ArrayList<>();

    @JsonProperty("Page")
    private int page;

    @JsonProperty("Pages")
    private int pages;

    public List<ACSAlarm> getAlarms() {
        return alarms;
    }

    public int getPage() {
        return page;
    }

    public int getPages() {
        return pages;
    }
}
