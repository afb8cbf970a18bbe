package com.meldavik.camera.driver.onvif;

import java.util.Iterator;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * The primary and secondary video data sources of one camera. Either may be null; iteration and
 * stream() skip a missing one, primary first.
 */
public class SourcePair implements Iterable<OnvifRtspVideoDataSource> {

    private OnvifRtspVideoDataSource primary;
    private OnvifRtspVideoDataSource secondary;

    public OnvifRtspVideoDataSource getPrimary() {
        return primary;
    }

    public void setPrimary(OnvifRtspVideoDataSource primary) {
        this.primary = primary;
    }

    public OnvifRtspVideoDataSource getSecondary() {
        return secondary;
    }

    public void setSecondary(OnvifRtspVideoDataSource secondary) {
        this.secondary = secondary;
    }

    public OnvifRtspVideoDataSource get(boolean isPrimary) {
        return isPrimary ? primary : secondary;
    }

    public void set(OnvifRtspVideoDataSource source, boolean isPrimary) {
        if (isPrimary) {
            primary = source;
        } else {
            secondary = source;
        }
    }

    public Stream<OnvifRtspVideoDataSource> stream() {
        return Stream.of(primary, secondary).filter(Objects::nonNull);
    }

    @Override
    public Iterator<OnvifRtspVideoDataSource> iterator() {
        return stream().iterator();
    }
}
