/*
 * Adapts a Serenity PTZ controller resource to the driver's BasePTZController. The constructor
 * reads the controller's links once, storing URIs and registering capabilities for presets, preset
 * delete and reposition, patterns and field-of-view pan/tilt. It then reads the limits map to
 * register absolute-position and velocity capabilities and build PTZLimits. Later calls check the
 * matching capability and send requests through SerenityDevice to the stored URIs. Presets and
 * patterns are cached in immutable lists that are loaded when empty and replaced on each
 * getPTZPresets or getPTZPatterns call. Lookups by id or name act on the first match and do
 * nothing when none matches.
 */
package com.meldavik.camera.driver.media.device;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.camera.driver.api.PTZLimits;
import com.meldavik.camera.driver.api.PTZPattern;
import com.meldavik.camera.driver.api.PTZPosition;
import com.meldavik.camera.driver.api.PTZPreset;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.driver.api.exception.NoSuchPresetException;
import com.meldavik.camera.driver.core.BasePTZController;
import com.meldavik.camera.driver.core.DriverContext;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.types.LimitInteger;
import com.meldavik.vms.serenity.types.PtzController;
import com.meldavik.vms.serenity.types.PtzPattern;
import com.meldavik.vms.serenity.types.PtzPatterns;
import com.meldavik.vms.serenity.types.PtzPreset;
import com.meldavik.vms.serenity.types.PtzPresets;
import com.meldavik.vms.serenity.types.PtzViewObject;
import com.meldavik.vms.serenity.types.ResourceInteger;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityResource;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerenityPtzController extends BasePTZController {
    private static final Logger LOG = LoggerFactory.getLogger(SerenityPtzController.class);

    /**
     * These URIs are set in init from the controller's links and stay null when a link is absent.
     * haltPatternsUri and triggerPresetByIndexUri are null-checked before use.
     */
    private URI presetsUri;
    private URI patternsUri;
    private URI viewObjectUri;
    private URI controllerUri;
    private URI haltPatternsUri;
    /**
     * Both limit sets are built in initLimits. An axis whose range is missing or one-sided is left
     * unset in its builder.
     */
    private PTZLimits positionLimits;
    private PTZLimits velocityLimits;
    private URI triggerPresetByIndexUri;
    private SerenityDevice serenityClient;
    /**
     * The cache starts empty, so the first lookup loads it from the device. A device that reports
     * no presets also looks unloaded, so every lookup refetches in that case.
     */
    private ImmutableList<PTZPreset> presets = ImmutableList.of();
    private ImmutableList<PTZPattern> patterns = ImmutableList.of();

    /**
     * serenityClient must be set before init, because init fetches the presets and patterns
     * resources during construction. A failure in those fetches propagates out of the constructor.
     */
    public SerenityPtzController(DriverContext context, SerenityDevice serenityClient, PtzController ptzController) {
        super(context);
        this.serenityClient = Objects.requireNonNull(serenityClient);
        init(Objects.requireNonNull(ptzController));
    }

    public PTZLimits getPositionLimits() {
        return positionLimits;
    }

    public PTZLimits getVelocityLimits() {
        return velocityLimits;
    }
    
    /**
     * Reads the controller resource again on every call instead of caching the position.
     */
    public PTZPosition getPosition() {
        if (!supportsAbsolutePositioning()) {
            throw new UnsupportedOperationException();
        }

        PtzController ptz = serenityClient.getResource(controllerUri, PtzController.class);
        return new PTZPosition(ptz.getX(), ptz.getY(), ptz.getZ());
    }

    public void setPosition(PTZPosition position) {
        checkPositioningSupport(position);

        // Only the axes present in the position are written into the patch, so a partial position
        // patches just those fields.
        PtzController.Patch.Builder builder = PtzController.Patch.builder();
        position.getX().ifPresent(builder::x);
        position.getY().ifPresent(builder::y);
        position.getZ().ifPresent(builder::z);
        
        serenityClient.updatePtzController(builder.build(), controllerUri);
    }

    public void fieldOfViewPanTilt(int x, int y) {
        if (supportsRelativePositioning()) {
            // x and y go straight into the view object, which is posted to the view-object link.
            serenityClient.setViewObject(PtzViewObject.builder().x(x).y(y).build(), viewObjectUri);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    public void setVelocity(Optional<Integer> panVelocity, Optional<Integer> tiltVelocity, Optional<Integer> zoomVelocity) {
        checkVelocitySupport(panVelocity, tiltVelocity, zoomVelocity);

        // Uses the same partial-patch approach as setPosition, mapping pan, tilt and zoom to vx,
        // vy and vz.
        PtzController.Patch.Builder builder = PtzController.Patch.builder();
        panVelocity.ifPresent(builder::vx);
        tiltVelocity.ifPresent(builder::vy);
        zoomVelocity.ifPresent(builder::vz);

        serenityClient.updatePtzController(builder.build(), controllerUri);
    }

    public ImmutableList<PTZPreset> getPTZPresets() {
        if (!supportsPTZPresets()) {
            throw new UnsupportedOperationException();
        }

        // A fetch error is logged and leaves the builder empty, and that empty list still replaces
        // the cache.
        ImmutableList.Builder<PTZPreset> builder = ImmutableList.builder();
        try {
            PtzPresets ptzPresets = serenityClient.getResource(presetsUri, PtzPresets.class);
            // A null response is skipped, giving an empty list.
            if (ptzPresets != null) {
                // AtomicInteger lets the lambda advance the counter in server order, so for
                // example the third preset listed receives 2.
                AtomicInteger defaultIdx = new AtomicInteger(0); // provide a default index for non identified presets
                ptzPresets.getPtzPresets()
                .forEach(p -> builder.add(new SerenityPtzPreset(p, serenityClient, defaultIdx.getAndIncrement())));
            }
        } catch (Exception e) {
            LOG.warn("Unable to retrieve PTZ presets from '{}', reason: {}", presetsUri, e.getMessage());
        }
        presets = builder.build();

        return presets;
    }

    public ImmutableList<PTZPattern> getPTZPatterns() {
        if (!supportsPTZPatterns()) {
            throw new UnsupportedOperationException();
        }
        
        // A null PtzPatterns throws inside the try and is caught like any other fetch failure. If
        // a pattern fails to construct, the list keeps only the patterns added before it.
        ImmutableList.Builder<PTZPattern> builder = ImmutableList.builder();
        try {
            PtzPatterns ptzPatterns = serenityClient.getResource(patternsUri, PtzPatterns.class);
            ptzPatterns.getPtzPatterns()
            .forEach(p -> builder.add(new SerenityPtzPattern(serenityClient, p)));
        } catch (Exception e) {
            LOG.warn("Unable to retrieve PTZ patterns from '{}', reason: {}", patternsUri, e.getMessage());
        }
        patterns = builder.build();
        
        return patterns;
    }

    /**
     * Matches on getId and casts to SerenityPtzPreset. The cast holds because getPTZPresets is the
     * only source of the cache. An unknown name does nothing.
     */
    public void repositionPreset(final String presetName) {
        if (!supportsPTZPresets()) {
            throw new UnsupportedOperationException();
        }

        if (presets.isEmpty()) {
            presets = getPTZPresets();
        }

        presets.stream()
        .filter(p -> p.getId().equals(presetName))
        .findFirst()
        .map(p -> (SerenityPtzPreset) p)
        .ifPresent(p -> p.reposition());
    }

    public void deletePreset(final String presetName) {
        if (!supportsPTZPresets()) {
            throw new UnsupportedOperationException();
        }

        if (presets.isEmpty()) {
            presets = getPTZPresets();
        }

        presets.stream()
        .filter(p -> p.getId().equals(presetName))
        .findFirst()
        .map(p -> (SerenityPtzPreset) p)
        .ifPresent(p -> p.delete());

        // Reloading after the delete drops the removed preset from the cache. The reload runs even
        // when no preset matched.
        presets = getPTZPresets();
    }

    /**
     * With a trigger-by-index link, the index is posted as a ResourceInteger without checking it
     * against known presets. In the fallback path, an index that matches no preset does nothing.
     */
    public void triggerPresetByIndex(final int presetIndex) throws NoSuchPresetException {
        if (!supportsPTZPresets()) {
            throw new UnsupportedOperationException();
        }

        if (triggerPresetByIndexUri != null) {
            serenityClient.triggerPreset(triggerPresetByIndexUri, ResourceInteger.builder().value(presetIndex).build());
        } else {
            if (presets.isEmpty()) {
                presets = getPTZPresets();
            }
            // no trigger-by-index link, look the index up in the known presets
            presets.stream()
            .filter(p -> p.getIndex().isPresent() && p.getIndex().get().intValue() == presetIndex)
            .findFirst()
            .ifPresent(p -> p.trigger());
        }
    }

    public void triggerPreset(final String presetId) {
        if (!supportsPTZPresets()) {
            throw new UnsupportedOperationException();
        }

        if (presets.isEmpty()) {
            presets = getPTZPresets();
        }

        // The first preset whose id matches is triggered, and an unknown id is silently ignored.
        presets.stream()
        .filter(p -> p.getId().equals(presetId))
        .findFirst()
        .ifPresent(p -> p.trigger());
    }

    public void triggerPattern(String patternId) {
        if (!supportsPTZPatterns()) {
            throw new UnsupportedOperationException();
        }

        if (patterns.isEmpty()) {
            patterns = getPTZPatterns();
        }

        // Patterns are matched by getName, since SerenityPtzPattern exposes no separate id.
        patterns.stream()
        .filter(p -> p.getName().equals(patternId)).findFirst()
        .ifPresent(p -> p.trigger());
    }

    public void stopRunningPatterns() {
        if (!supportsPTZPatterns()) {
            throw new UnsupportedOperationException();
        }

        if (haltPatternsUri != null) {
            serenityClient.haltAllPatterns(haltPatternsUri);
        } else {
            // no halt link, stop by zeroing all velocities
            setVelocity(Optional.of(0), Optional.of(0), Optional.of(0));
        }
    }

    private void init(PtzController ptzController) {
        // The self link is required: without it construction fails with DriverException, because
        // every position and velocity call patches this URI.
        controllerUri = ptzController.getLinkUri(SerenityRelationEnum.SELF)
                .orElseThrow(() -> new DriverException("PTZController self link not provided"));
        ptzController.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_PTZ_PRESETS)
        .ifPresent(link -> {
            // The presets capability is registered before the fetch, so a fetch that throws aborts
            // construction.
            addPresetsCapability();
            presetsUri = link;

            PtzPresets ptzPresets = serenityClient.getResource(link, PtzPresets.class);

            // When present, this link lets triggerPresetByIndex post an index instead of searching
            // the cache.
            ptzPresets.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_TRIGGER_PRESET).ifPresent(uri -> {
                triggerPresetByIndexUri = uri;
            });
            // delete and reposition support is derived from the first preset's links
            if (!ptzPresets.getPtzPresets().isEmpty()) {
                // Only the first preset is inspected. An empty preset list adds neither the delete
                // nor the reposition capability.
                PtzPreset preset = ptzPresets.getPtzPresets().get(0);

                preset.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DELETE)
                .ifPresent(p -> addDeletePresetsCapability());
                preset.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_REPOSITION)
                .ifPresent(p -> addRepositionPresetsCapability());
            }
        });

        ptzController.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_PTZ_PATTERNS)
        .ifPresent(link -> {
            addPatternsCapability();
            this.patternsUri = link;

            PtzPatterns ptzPatterns = serenityClient.getResource(link, PtzPatterns.class);
            // Without a halt link, stopRunningPatterns falls back to zero velocities.
            ptzPatterns.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_HALT)
            .ifPresent(uri -> haltPatternsUri = uri);
        });

        ptzController.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_VIEW_OBJECT)
        .ifPresent(link -> {
            // The view-object link enables fieldOfViewPanTilt.
            this.viewObjectUri = link;
            addFieldOfViewPanTiltCapability();
        });

        initLimits(ptzController);
    }

    private void initLimits(PtzController ptzController) {
        ImmutableMap<String, SerenityResource> limits = ptzController.getLimits();
        // An empty limits map fails construction with IllegalArgumentException.
        Preconditions.checkArgument(!limits.isEmpty(), "PTZ Limits not provided");
        Optional<Pair<Integer, Integer>> x = getLimits(limits, "x");
        Optional<Pair<Integer, Integer>> y = getLimits(limits, "y");
        Optional<Pair<Integer, Integer>> z = getLimits(limits, "z");

        PTZLimits.Builder builder = PTZLimits.builder();

        // Absolute pan/tilt needs both x and y limits. With only x present, neither the pan nor
        // the tilt limits are set.
        if (x.isPresent() && y.isPresent()) {
            addAbsolutePanTiltCapability();

            // getLimits returns (min, max), so the builder receives max first. For example, min
            // -180 and max 180 gives panLimits(180, -180).
            x.ifPresent(p -> builder.panLimits(p.getRight(), p.getLeft()));
            y.ifPresent(p -> builder.tiltLimits(p.getRight(), p.getLeft()));
        }

        // Zoom is handled on its own, so a zoom-only controller still gets the absolute zoom
        // capability.
        z.ifPresent(p -> {
            addAbsoluteZoomCapability();
            builder.zoomLimits(p.getRight(), p.getLeft());
        });
        positionLimits = builder.build();

        Optional<Pair<Integer, Integer>> vx = getLimits(limits, "vx");
        Optional<Pair<Integer, Integer>> vy = getLimits(limits, "vy");
        Optional<Pair<Integer, Integer>> vz = getLimits(limits, "vz");

        PTZLimits.Builder vBuilder = PTZLimits.builder();

        // Velocity follows the same rules: vx and vy together enable pan/tilt velocity, and vz
        // alone enables zoom velocity.
        if (vx.isPresent() && vy.isPresent()) {
            addSetPanTiltVelocityCapability();

            vx.ifPresent(p -> vBuilder.panLimits(p.getRight(), p.getLeft()));
            vy.ifPresent(p -> vBuilder.tiltLimits(p.getRight(), p.getLeft()));
        }

        vz.ifPresent(p -> {
            addSetZoomVelocityCapability();
            vBuilder.zoomLimits(p.getRight(), p.getLeft());
        });
        velocityLimits = vBuilder.build();
    }

    /**
     * Returns (min, max) only for a LIMIT_INTEGER resource that has both bounds. A missing key,
     * another resource type or a one-sided bound gives empty.
     */
    private Optional<Pair<Integer, Integer>> getLimits(ImmutableMap<String, SerenityResource> limits, String fieldName) {
        SerenityResource resource = limits.get(fieldName);
        if (resource != null && resource.getResourceType() == ResourceTypeEnum.LIMIT_INTEGER) {
            LimitInteger limit = (LimitInteger) resource;
            if (limit.getMin().isPresent() && limit.getMax().isPresent()) {
                return Optional.of(Pair.of(limit.getMin().get(), limit.getMax().get()));
            }
        }
        return Optional.empty();
    }
}
