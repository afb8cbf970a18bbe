/*
 * Turns stored digital PTZ preset records into API PtzPreset objects, and checks incoming digital
 * presets against the same coordinate ranges. Each preset is first offered to the inherited
 * filterItem with its name and with its data source id as parent. Only accepted presets are built,
 * carrying x, y and z, the advertised limits for each axis, and the links from getFilteredLinks.
 * The stream overload drops rejected presets. The limit descriptors and the static isWithinLimits
 * read the same range constants, so the range a client is told and the range accepted on create
 * stay the same.
 */
package com.meldavik.vms.serenity.translator;

import com.google.common.collect.Range;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.ptz.PtzPresetsHandler;
import com.meldavik.vms.serenity.types.LimitFloat;
import com.meldavik.vms.serenity.types.NewDigitalPtzPreset;
import com.meldavik.vms.serenity.types.PtzPreset;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.vxs.db.types.DigitalPtzPresetInfo;

import java.net.URI;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A translator for zaius DigitalPtzPresetInfo to Serenity PtzPreset.
 *
 */
@Component(service = DigitalPtzPresetTranslator.class)
public class DigitalPtzPresetTranslator extends TranslatorBase {
    private static final Logger LOG = LoggerFactory.getLogger(DigitalPtzPresetTranslator.class);
    /**
     * Closed range, so both endpoints are valid: an x or y of -180 or 180 passes, while 180.5
     * fails.
     */
    private static final Range<Double> DIGITAL_XY_RANGE = Range.closed(-180d, 180d);
    /**
     * Zoom range, also closed: 0 and 100 pass, while -1 or 100.1 fail.
     */
    private static final Range<Double> DIGITAL_Z_RANGE = Range.closed(0d, 100d);
    /**
     * Default value reported for every axis; it lies inside both ranges.
     */
    private static final double defaultLimit = 0d;
    /**
     * Limit descriptors for x, y and z, attached to every built preset. Min and max come from the
     * range endpoints, so changing a range constant also changes the advertised limits.
     */
    private static final LimitFloat LIMIT_X = LimitFloat.builder()
            .min(DIGITAL_XY_RANGE.lowerEndpoint())
            .max(DIGITAL_XY_RANGE.upperEndpoint())
            .defaultValue(defaultLimit)
            .fieldName("x")
            .build();
    private static final LimitFloat LIMIT_Y = LimitFloat.builder()
            .min(DIGITAL_XY_RANGE.lowerEndpoint())
            .max(DIGITAL_XY_RANGE.upperEndpoint())
            .defaultValue(defaultLimit)
            .fieldName("y")
            .build();
    private static final LimitFloat LIMIT_Z = LimitFloat.builder()
            .min(DIGITAL_Z_RANGE.lowerEndpoint())
            .max(DIGITAL_Z_RANGE.upperEndpoint())
            .defaultValue(defaultLimit)
            .fieldName("z")
            .build();

    /**
     * Set by Guice through bindAuthorization after construction and handed to the base class by
     * getAuth; it is null until that injection has run.
     */
    private Authorization auth;

    public DigitalPtzPresetTranslator() {
        super(ResourceTypeEnum.PTZ_PRESET);
    }

    @Inject
    public void bindAuthorization(Authorization auth) {
        this.auth = auth;
    }

    @Override
    protected Authorization getAuth() {
        return this.auth;
    }

    /**
     * translate a stream of DigitalPtzPresetInfo to PtzPreset.
     *
     * @param digitalPtzStream - the preset stream from zaius
     * @return the serenity PtzPreset stream
     */
    public Stream<PtzPreset> translate(Stream<DigitalPtzPresetInfo> digitalPtzStream) {
        // Each preset maps to an Optional, and the empty ones (presets filterItem rejected) are
        // removed, so the result can be shorter than the input.
        return digitalPtzStream
                .map(this::translate)
                .filter(Optional::isPresent)
                .map(Optional::get);
    }

    /**
     * Translate a DigitalPtzPresetInfo to a corresponding serenity PtzPreset.
     *
     * @param preset the zaius DigitalPtzPresetInfo
     * @return the corresponding serenity PtzPreset
     */
    public Optional<PtzPreset> translate(DigitalPtzPresetInfo preset) {

        // build up this object
        if (filterItem(preset, preset.getName(), Optional.of(preset.getDataSource().getId()))) {
            // Description is null when absent, the index is copied as stored, and digital is fixed
            // to true for every preset built here.
            PtzPreset.Builder builder = PtzPreset.builder()
                    .description(preset.getDescription().orElse(null))
                    .digital(true)
                    .name(preset.getName())
                    .index(preset.getIndex())

                    .x(preset.getX())
                    .addLimits("x", LIMIT_X)

                    .y(preset.getY())
                    .addLimits("y", LIMIT_Y)

                    .z(preset.getZ())
                    .addLimits("z", LIMIT_Z)

                    .addLinks(getFilteredLinks(preset));

            return Optional.ofNullable(builder.build());
        }

        // Reached when filterItem rejects the preset, so callers see it as absent rather than as
        // an error.
        return Optional.empty();
    }

    /**
     * A static check to ensure a NewDigitalPtzPreset is valid.
     * @param preset the preset to check
     * @return true if the preset is valid, otherwise false
     */
    public static boolean isWithinLimits(NewDigitalPtzPreset preset) {
        // All three coordinates must fall in their closed ranges. For example x=90, y=-45, z=100
        // passes, while z=150 or x=-181 fails. Name and index are not checked here.
        return DIGITAL_XY_RANGE.contains(preset.getX()) &&
                DIGITAL_XY_RANGE.contains(preset.getY()) &&
                DIGITAL_Z_RANGE.contains(preset.getZ());
    }

    /* Builds up all the serenity links for the current preset. */
    private Map<SerenityRelationEnum, URI> getFilteredLinks(DigitalPtzPresetInfo preset) {
        LinkBuilder builder;
        String dataSourceId = preset.getDataSource().getId();
        String presetName = preset.getName();
        Map<SerenityRelationEnum, URI> links;

        // Parent id is the data source id, matching the one passed to filterItem in translate.
        builder = new LinkBuilder(preset, presetName, Optional.of(preset.getDataSource().getId()));
        // Self and delete share one URI built from the data source id and preset name, so a preset
        // is addressed by name within its data source rather than by its index.
        links = builder.addOwnLink(SerenityRelationEnum.SELF, PtzPresetsHandler.createDigitalPresetUri(dataSourceId, presetName))
                .addOwnLink(SerenityRelationEnum.MELDAVIK_REL_DELETE, PtzPresetsHandler.createDigitalPresetUri(dataSourceId, presetName))
                .build();

        return links;
    }
}
