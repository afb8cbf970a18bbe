package com.meldavik.camera.onvif.profileg;

import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

import org.onvif.ver10.schema.FindEventResult;

/**
 * The recording events an event search returned, with the start and end points the search ran
 * over and whether it searched all of that range.
 */
class RecordingQueryResult {
    private final List<FindEventResult> findEventResultList;
    private final XMLGregorianCalendar realStartPoint;
    private final XMLGregorianCalendar realEndPoint;
    private final boolean wholeRangeSearched;

    RecordingQueryResult(List<FindEventResult> findEventResultList, XMLGregorianCalendar realStartPoint,
            XMLGregorianCalendar realEndPoint, boolean wholeRangeSearched) {
        this.findEventResultList = findEventResultList;
        this.realStartPoint = realStartPoint;
        this.realEndPoint = realEndPoint;
        this.wholeRangeSearched = wholeRangeSearched;
    }

    List<FindEventResult> getFindEventResultList() {
        return findEventResultList;
    }

    XMLGregorianCalendar getRealEndPoint() {
        return realEndPoint;
    }

    boolean isWholeRangeSearched() {
        return wholeRangeSearched;
    }
}
