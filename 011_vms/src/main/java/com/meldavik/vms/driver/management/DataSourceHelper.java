/*
 * Turns a device driver's cameras and audio inputs into data source records, data source ids,
 * default video-to-audio pairs and a total recording bitrate. Ids take the form "<deviceId>:video"
 * or "<deviceId>:audio". buildSerenityDataSourceId produces them and parseDataSourceId splits them
 * back, and buildDataSources, getDefaultAssociationsFor and getDataSourceIds all name sources this
 * way, so their results can be matched against each other. In buildDataSources and
 * getDefaultAssociationsFor, a camera counts only when it is online and has at least one video
 * stream, and an audio input only when it is enabled and has at least one audio data source.
 */
package com.meldavik.vms.driver.management;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.meldavik.camera.driver.api.AudioDataSource;
import com.meldavik.camera.driver.api.AudioInputDevice;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.Capabilities;
import com.meldavik.camera.driver.api.DataSourceType;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.camera.driver.api.VideoEncoderConfiguration;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.vxs.db.types.CameraDeviceInfo;
import com.meldavik.vms.vxs.db.types.DataInterfaceInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DataSourceHelper {
    /**
     * A camera is marked PTZ-capable when it reports any one of these capabilities, not all of
     * them.
     */
    static final Set<Capabilities> ptzCapabilities = ImmutableSet.of(
            Capabilities.SET_FOCUS_POSITION,
            Capabilities.SET_FOCUS_VELOCITY,
            Capabilities.SET_IRIS_POSITION,
            Capabilities.SET_IRIS_VELOCITY,
            Capabilities.SET_PAN_TILT_VELOCITY,
            Capabilities.SET_POSITION,
            Capabilities.SET_ZOOM_VELOCITY,
            Capabilities.TRIGGER_PTZ_PATTERNS,
            Capabilities.TRIGGER_PTZ_PRESETS
    );
    private static final Logger LOG = LoggerFactory.getLogger(DataSourceHelper.class);

    /**
     * The greedy first group keeps any colons inside the device id, so "a:b:video" splits into
     * "a:b" and "video". The suffix must be lowercase and must end the string.
     */
    private static final Pattern DATA_SOURCE_PATTERN = Pattern.compile("(.+):(video|audio)$");

    /**
     * Bits per second stored for every audio interface. It is also the quality score given to
     * audio sources that are not initialized.
     */
    private static final int AUDIO_BITRATE = 64000;

    /**
     * Maps the driver's model number to a render type: a model beginning "IMM" and ending "12"
     * yields "OPTERA_120", one beginning "EVO" yields "EVO", and anything else yields "STD". The
     * same type is applied to every camera of the driver.
     */
    private static String getRenderType(DeviceDriver device) {
        final String model = device.getDeviceInformation().getModelNumber();
        if (model.startsWith("IMM")) {
            return "OPTERA_" + model.substring(model.length() - 2) + "0";
        } else if (model.startsWith("EVO")) {
            return "EVO";
        } else {
            return "STD";
        }
    }

    /**
     * Builds one record per usable camera, then, only when recordAudio is true, one record per
     * usable audio input. Each record gets one data interface per stream, numbered from 0 in the
     * order the device lists them.
     */
    public static List<DataSourceInfo> buildDataSources(CameraDeviceInfo parentDevice, DeviceDriver driver, Boolean recordAudio) {
        final ArrayList<DataSourceInfo> list = new ArrayList<>();

        // Incremented only for cameras that pass the filters, so skipped cameras leave no gaps in
        // the positional indices.
        int dataSourceIndex = 0;

        for (CameraDevice cameraDevice : driver.getCameraDevices()) {
            // Ignore offline sources
            if (!cameraDevice.isOnline()) {
                continue;
            }

            // Ignore devices with no video sources
            if (cameraDevice.getVideoDataSources().isEmpty()) {
                continue;
            }

            final boolean supportsPtz = !Sets.intersection(ptzCapabilities, cameraDevice.getCapabilities()).isEmpty();

            final String videoDataSourceId = buildSerenityDataSourceId(cameraDevice.getId(), DataSourceType.VIDEO);
            // The record is built before its data interfaces so that each interface can name it as
            // parent before being added to it.
            final DataSourceInfo builder = DataSourceInfo.builder()
                    .parent(parentDevice)
                    .id(videoDataSourceId)
                    .name(cameraDevice.getFriendlyName())
                    .ptzEnabled(supportsPtz)
                    .renderType(getRenderType(driver))
                    .streamType(DataSourceTypeEnum.VIDEO)
                    .positionalIndex(dataSourceIndex++)
                    .build();

            final ImmutableList<? extends VideoDataSource> videoDataSources = cameraDevice.getVideoDataSources();
            for (int i = 0; i < videoDataSources.size(); i++) {
                // Frame size, frame rate and bitrate come from each stream's own encoder
                // configuration, and the frame rate is widened to double.
                final VideoEncoderConfiguration encoderConfiguration = videoDataSources.get(i).getVideoEncoderConfiguration();
                builder.addDataInterfaces(DataInterfaceInfo.builder()
                        .number(i)
                        .parent(builder)
                        .frameHeight(encoderConfiguration.getResolution().getHeight())
                        .frameWidth(encoderConfiguration.getResolution().getWidth())
                        .frameRate((double) encoderConfiguration.getFramerate())
                        .bitRate(encoderConfiguration.getBitrate())
                        .build()
                );
            }

            list.add(builder);
        }
        // Audio records are numbered from 0 again, so an audio record and a video record can share
        // the same positional index.
        dataSourceIndex = 0;

        if (recordAudio) {
            for (AudioInputDevice audioDevice : driver.getAudioInputDevices()) {
                if (!audioDevice.isEnabled()) {
                    continue;
                }

                final ImmutableList<? extends AudioDataSource> audioDataSources = audioDevice.getDataSources();
                if (audioDataSources.isEmpty()) {
                    continue;
                }

                final String audioDataSourceId = buildSerenityDataSourceId(audioDevice.getId(), DataSourceType.AUDIO);
                final DataSourceInfo builder = DataSourceInfo.builder()
                        .parent(parentDevice)
                        .id(audioDataSourceId)
                        .name(audioDevice.getFriendlyName())
                        .ptzEnabled(false)
                        .renderType("STD")
                        .streamType(DataSourceTypeEnum.AUDIO)
                        .positionalIndex(dataSourceIndex++)
                        .build();

                // for audio only the bitrate is stored; one interface per audio data source of the device
                for (int i = 0; i < audioDataSources.size(); i++) {
                    builder.addDataInterfaces(DataInterfaceInfo.builder()
                            .number(i)
                            .parent(builder)
                            .bitRate(AUDIO_BITRATE)
                            .build()
                    );
                }

                // add the device we're building
                list.add(builder);
            }
        }

        return list;
    }

    /**
     * Pairs camera i with audio input i by list position only, up to the shorter list; 3 cameras
     * and 2 audio inputs give at most pairs for indices 0 and 1. A pair is dropped when either
     * side fails the usual filters, and that camera is not paired with any later audio input
     * instead.
     */
    public static List<Pair<String, String>> getDefaultAssociationsFor(DeviceDriver driver) {
        ArrayList<Pair<String, String>> list = new ArrayList<>();

        final ImmutableList<? extends CameraDevice> cameraDevices = driver.getCameraDevices();
        final ImmutableList<AudioInputDevice> audioInputDevices = driver.getAudioInputDevices();

        int max = Math.min(cameraDevices.size(), audioInputDevices.size());
        for (int i = 0; i < max; i++) {
            final CameraDevice cameraDevice = cameraDevices.get(i);

            // Ignore offline sources
            if (!cameraDevice.isOnline()) {
                continue;
            }

            // Ignore devices with no video sources
            if (cameraDevice.getVideoDataSources().isEmpty()) {
                continue;
            }

            final String parentId = cameraDevice.getId();
            final String ownerId = buildSerenityDataSourceId(parentId, DataSourceType.VIDEO);

            final AudioInputDevice audioDevice = audioInputDevices.get(i);
            if (!audioDevice.isEnabled()) {
                continue;
            }

            final ImmutableList<? extends AudioDataSource> audioDataSources = audioDevice.getDataSources();
            if (audioDataSources.isEmpty()) {
                continue;
            }

            final String targetId = buildSerenityDataSourceId(audioDevice.getId(), DataSourceType.AUDIO);
            list.add(Pair.of(ownerId, targetId));
        }

        return list;
    }

    /**
     * With onlineOnly false, every camera and audio input is listed whatever its state. With it
     * true, an offline driver yields an empty set, audio inputs must be enabled and cameras must
     * be online. Unlike buildDataSources, devices without data sources are still included, and
     * duplicate ids collapse in the set.
     */
    public static Set<String> getDataSourceIds(DeviceDriver driver, boolean onlineOnly) {
        if (onlineOnly && !driver.isOnline()) {
            return Collections.emptySet();
        }

        return Stream.concat(
                driver.getAudioInputDevices().stream()
                        .filter(a -> !onlineOnly || a.isEnabled())
                        .map(a -> a.getId() + ":audio"),
                driver.getCameraDevices().stream()
                        .filter(c -> !onlineOnly || c.isOnline())
                        .map(c -> c.getId() + ":video")
        ).collect(Collectors.toSet());
    }

    /**
     * Sums the first-stream bitrate of every camera the driver lists, with no online filter. When
     * recordAudio is true, it also adds each audio input's best audio score.
     */
    public static int getRecordingBitrate(DeviceDriver driver, Boolean recordAudio) {
        int bitrate = 0;

        for (CameraDevice cameraDevice : driver.getCameraDevices()) {
            bitrate += getBitrate(cameraDevice);
        }

        if (recordAudio) {
            for (AudioInputDevice audioDevice : driver.getAudioInputDevices()) {
                bitrate += getBitrate(audioDevice);
            }
        }

        return bitrate;
    }

    /**
     * Only the first video stream is counted, and a camera with no streams contributes 0.
     */
    public static int getBitrate(CameraDevice cameraDevice) {
        final ImmutableList<? extends VideoDataSource> videoStreams = cameraDevice.getVideoDataSources();
        if (videoStreams.isEmpty()) {
            return 0;
        }

        return videoStreams.get(0).getVideoEncoderConfiguration().getBitrate();
    }

    /**
     * For an initialized source the result is the best computed score rather than AUDIO_BITRATE.
     */
    public static int getBitrate(AudioInputDevice audioDevice) {
        final ImmutableList<? extends AudioDataSource> audioDataSources = audioDevice.getDataSources();
        if (audioDataSources.isEmpty()) {
            return 0;
        }

        return selectBestAudio(audioDataSources).getRight();
    }

    /**
     * Scores each source as sample rate times sample size times channels, for example 48000 × 16 ×
     * 2 = 1,536,000, or as AUDIO_BITRATE if it is not initialized. Returns the index and score of
     * the first highest source: only a strictly larger score replaces the current best, so ties
     * keep the earlier source. If no score exceeds 0, the pair is (-1, 0).
     */
    private static Pair<Integer, Integer> selectBestAudio(List<? extends AudioDataSource> audioDataSources) {
        int bestQuality = 0;
        int bestIndex = -1;

        int quality;
        for (int i = 0; i < audioDataSources.size(); i++) {
            AudioDataSource ads = audioDataSources.get(i);
            if (ads.isInitialized()) {
                quality = ads.getSampleRate() * ads.getSampleSize() * ads.getNumberOfChannels();
            } else {
                quality = AUDIO_BITRATE;
            }

            if (quality > bestQuality) {
                bestIndex = i;
                bestQuality = quality;
            }
        }

        return Pair.of(bestIndex, bestQuality);
    }

    /**
     * Lowercases the type's string form, so device id "cam1" with a type whose toString is "VIDEO"
     * gives "cam1:video".
     */
    public static String buildSerenityDataSourceId(String deviceId, DataSourceType type) {
        return String.format("%s:%s", deviceId, type.toString().toLowerCase());
    }

    /**
     * Expects an id matching DATA_SOURCE_PATTERN. The group calls read the match found by find,
     * and the type text is uppercased to look up the constant, so "cam1:audio" gives ("cam1",
     * AUDIO).
     */
    public static Pair<String, DataSourceType> parseDataSourceId(String dataSourceId) {
        LOG.debug("Parsing {}", dataSourceId);
        final Matcher match = DATA_SOURCE_PATTERN.matcher(dataSourceId);
        //noinspection ResultOfMethodCallIgnored
        match.find();

        return Pair.of(match.group(1), DataSourceType.valueOf(match.group(2).toUpperCase()));
    }
}
