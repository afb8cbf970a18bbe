package com.meldavik.camera.driver.api;

import com.google.common.base.MoreObjects;
import com.meldavik.schemas.onvif.advancedanalytics._1.ZoneList;

/**
 * The object-in-zone detection zones of a camera's advanced analytics, with the size of the
 * coordinate system the zone polygons are given in.
 */
public class AdvancedAnalyticZones {
    private final ZoneList zoneList;
    private final Integer xSize;
    private final Integer ySize;

    private AdvancedAnalyticZones(Builder builder) {
        this.zoneList = builder.zoneList;
        this.xSize = builder.xSize;
        this.ySize = builder.ySize;
    }

    public ZoneList getZoneList() {
        return zoneList;
    }

    public Integer getXSize() {
        return xSize;
    }

    public Integer getYSize() {
        return ySize;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("xSize", xSize).add("ySize", ySize)
                .add("zones", zoneList == null ? 0 : zoneList.getDetectionZone().size()).toString();
    }

    public static class Builder {
        private ZoneList zoneList;
        private Integer xSize;
        private Integer ySize;

        public Builder zoneList(ZoneList zoneList) {
            this.zoneList = zoneList;
            return this;
        }

        public Builder xSize(Integer xSize) {
            this.xSize = xSize;
            return this;
        }

        public Builder ySize(Integer ySize) {
            this.ySize = ySize;
            return this;
        }

        public AdvancedAnalyticZones build() {
            return new AdvancedAnalyticZones(this);
        }
    }
}
