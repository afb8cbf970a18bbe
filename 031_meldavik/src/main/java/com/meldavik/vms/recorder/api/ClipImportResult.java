package com.meldavik.vms.recorder.api;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.meldavik.vms.vxs.db.types.SegmentInfo;

import java.util.List;

/**
 * What an import of edge clips brought: the segments that now cover the requested range and
 * whether the talk with the device went through to the end.
 */
public class ClipImportResult {

    private final List<SegmentInfo> segmentList;
    private final boolean successfulCommunication;

    public ClipImportResult(List<SegmentInfo> segmentList, boolean successfulCommunication) {
        this.segmentList = ImmutableList.copyOf(segmentList);
        this.successfulCommunication = successfulCommunication;
    }

    public List<SegmentInfo> getSegmentList() {
        return segmentList;
    }

    public boolean isSuccessfulCommunication() {
        return successfulCommunication;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("segments", segmentList.size())
                .add("successfulCommunication", successfulCommunication)
                .toString();
    }
}
