package com.meldavik.camera.driver.onvif;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.AudioDataSource;
import com.meldavik.camera.driver.api.AudioInputDevice;

import java.util.Objects;
import java.util.Optional;

/**
 * An ONVIF audio input. Its audio stream belongs to the primary profile of the camera that
 * carries the input, so the data source is read from that camera's data sources manager each
 * time: after a refresh it is the current one.
 */
public class OnvifAudioInputDevice extends AudioInputDevice {

    private final OnvifDataSourcesManager dataSourcesManager;
    private String id;
    private String meldavikLegacyId;

    private OnvifAudioInputDevice(Builder builder) {
        super(builder);
        this.dataSourcesManager = builder.dataSourcesManager;
        this.id = super.getId();
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * Lets a vendor driver give the input the id its own API knows it by.
     */
    public OnvifAudioInputDevice setId(String id) {
        this.id = Objects.requireNonNull(id);
        return this;
    }

    /**
     * Lets a Meldavik driver give the input the id it had in the older system.
     */
    public void setMeldavikLegacyId(String legacyId) {
        this.meldavikLegacyId = legacyId;
    }

    @Override
    public Optional<String> getMeldavikLegacyId() {
        return Optional.ofNullable(meldavikLegacyId);
    }

    @Override
    public ImmutableList<AudioDataSource> getDataSources() {
        return dataSourcesManager.getAudioDataSource()
                .map(s -> ImmutableList.<AudioDataSource>of(s))
                .orElse(ImmutableList.of());
    }

    public OnvifDataSourcesManager getDataSourcesManager() {
        return dataSourcesManager;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder extends AudioInputDevice.BaseBuilder<Builder> {

        private OnvifDataSourcesManager dataSourcesManager;

        public Builder withDataSourceManager(OnvifDataSourcesManager dataSourcesManager) {
            this.dataSourcesManager = Objects.requireNonNull(dataSourcesManager);
            return this;
        }

        public OnvifAudioInputDevice build() {
            Preconditions.checkState(id != null, "Id must be set");
            Preconditions.checkState(dataSourcesManager != null, "Data sources manager must be set");
            return new OnvifAudioInputDevice(this);
        }
    }
}
