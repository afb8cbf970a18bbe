package com.meldavik.camera.driver.onvif;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.MetadataDataSource;
import com.meldavik.camera.driver.api.MetadataDevice;
import com.meldavik.vms.util.exceptional.Suppressor;

import java.util.Objects;

/**
 * The ONVIF metadata stream of a camera. Its data sources are read from the camera's data
 * sources manager each time, so a metadata stream enabled or removed by a refresh shows at once.
 */
public class OnvifMetadataDevice extends MetadataDevice {

    private final OnvifDataSourcesManager dataSourcesManager;

    private OnvifMetadataDevice(Builder builder) {
        super(builder);
        this.dataSourcesManager = builder.dataSourcesManager;
    }

    @Override
    public ImmutableList<MetadataDataSource> getDataSources() {
        return dataSourcesManager.getMetadataSources();
    }

    @Override
    public boolean isEnabled() {
        return !getDataSources().isEmpty();
    }

    @Override
    public void shutdown() {
        Suppressor.start().doSuppressedForEach(getDataSources(), mds -> mds.stop()).suppress();
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder extends MetadataDevice.BaseBuilder<Builder> {

        private OnvifDataSourcesManager dataSourcesManager;

        public Builder withDataSourceManager(OnvifDataSourcesManager dataSourcesManager) {
            this.dataSourcesManager = Objects.requireNonNull(dataSourcesManager);
            return this;
        }

        public OnvifMetadataDevice build() {
            Preconditions.checkState(id != null, "Id must be set");
            Preconditions.checkState(type != null, "Type must be set");
            Preconditions.checkState(dataSourcesManager != null, "Data sources manager must be set");
            return new OnvifMetadataDevice(this);
        }
    }
}
