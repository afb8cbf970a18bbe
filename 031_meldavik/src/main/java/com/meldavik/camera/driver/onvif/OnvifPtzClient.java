/*
 * Adapts a camera's ONVIF PTZ service to the PTZController interface for one media profile. The
 * constructor queries the device once: it fetches the PTZ node named by the configuration, reads
 * its supported spaces, and probes preset tours. From these it records a capability set, position
 * and velocity limits, and relative-move scale factors in fields. Each public operation checks
 * that set before it builds an ONVIF request carrying the profile token and sends it through the
 * shared OnvifService; otherwise it throws UnsupportedOperationException. Positions, velocities
 * and limits cross the interface as integers scaled by 1000 from the device's floats.
 */
package com.meldavik.camera.driver.onvif;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.meldavik.camera.driver.api.Capabilities;
import com.meldavik.camera.driver.api.PTZController;
import com.meldavik.camera.driver.api.PTZLimits;
import com.meldavik.camera.driver.api.PTZPattern;
import com.meldavik.camera.driver.api.PTZPosition;
import com.meldavik.camera.driver.api.PTZPreset;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.onvif.soap.OnvifCapabilities;
import com.meldavik.camera.onvif.soap.OnvifService;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.onvif.ver10.schema.FloatRange;
import org.onvif.ver10.schema.PTZConfiguration;
import org.onvif.ver10.schema.PTZNode;
import org.onvif.ver10.schema.PTZPresetTourOperation;
import org.onvif.ver10.schema.PTZSpaces;
import org.onvif.ver10.schema.PTZSpeed;
import org.onvif.ver10.schema.PTZVector;
import org.onvif.ver10.schema.PresetTour;
import org.onvif.ver10.schema.Space1DDescription;
import org.onvif.ver10.schema.Space2DDescription;
import org.onvif.ver10.schema.Vector1D;
import org.onvif.ver10.schema.Vector2D;
import org.onvif.ver20.ptz.wsdl.AbsoluteMove;
import org.onvif.ver20.ptz.wsdl.AbsoluteMoveResponse;
import org.onvif.ver20.ptz.wsdl.ContinuousMove;
import org.onvif.ver20.ptz.wsdl.ContinuousMoveResponse;
import org.onvif.ver20.ptz.wsdl.GetNode;
import org.onvif.ver20.ptz.wsdl.GetNodeResponse;
import org.onvif.ver20.ptz.wsdl.GetPresetTours;
import org.onvif.ver20.ptz.wsdl.GetPresetToursResponse;
import org.onvif.ver20.ptz.wsdl.GetPresets;
import org.onvif.ver20.ptz.wsdl.GetPresetsResponse;
import org.onvif.ver20.ptz.wsdl.GetStatus;
import org.onvif.ver20.ptz.wsdl.GetStatusResponse;
import org.onvif.ver20.ptz.wsdl.GotoHomePosition;
import org.onvif.ver20.ptz.wsdl.GotoHomePositionResponse;
import org.onvif.ver20.ptz.wsdl.GotoPreset;
import org.onvif.ver20.ptz.wsdl.GotoPresetResponse;
import org.onvif.ver20.ptz.wsdl.OperatePresetTour;
import org.onvif.ver20.ptz.wsdl.OperatePresetTourResponse;
import org.onvif.ver20.ptz.wsdl.RelativeMove;
import org.onvif.ver20.ptz.wsdl.RelativeMoveResponse;
import org.onvif.ver20.ptz.wsdl.RemovePreset;
import org.onvif.ver20.ptz.wsdl.RemovePresetResponse;
import org.onvif.ver20.ptz.wsdl.SetPreset;
import org.onvif.ver20.ptz.wsdl.SetPresetResponse;
import org.onvif.ver20.ptz.wsdl.Stop;
import org.onvif.ver20.ptz.wsdl.StopResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnvifPtzClient implements PTZController {
    private static final Logger LOG = LoggerFactory.getLogger(OnvifPtzClient.class);
    /**
     * Converts between ONVIF float coordinates and the interface's integers: a device value of
     * 0.25 becomes 250, and 250 sent back becomes 0.25f.
     */
    private static final int ptzScaleFactor = 1000;
    // Relative pan/tilt spaces expressed in terms of the field of view
    private static final Set<String> FOV_SPACES = ImmutableSet.of(
            "http://www.onvif.org/ver10/tptz/PanTiltSpaces/TranslationSpaceFov",
            "urn:schemas-meldavik-com:onvif:ptz/PanTiltSpaces/PercentFOVSpace");

    private final OnvifService ptzService;
    private final String profileToken;
    private final ImmutableSet<Capabilities> capabilities;
    /**
     * Stay null unless initCapabilities finds the matching spaces; they are returned only when the
     * corresponding capability is present.
     */
    private PTZLimits ptzPositionLimits;
    private PTZLimits ptzVelocityLimits;
    /**
     * These three are set only when a field-of-view relative space is found, which is also when
     * RELATIVE_PAN_TILT is added.
     */
    private String relativeSpaceUri;
    private float relativeXScaleFactor;
    private float relativeYScaleFactor;

    public OnvifPtzClient(final OnvifCapabilities onvifCaps, final String profileToken, final PTZConfiguration ptz) {
        Preconditions.checkNotNull(onvifCaps);
        Preconditions.checkNotNull(profileToken);
        Preconditions.checkNotNull(ptz);

        // ptzService and profileToken must be assigned before initCapabilities runs, because it
        // uses both. The limit fields are nulled before that call, so the limits it sets are kept;
        // nulling them afterwards would erase them.
        if (onvifCaps.supportsPTZ()) {
            ptzService = onvifCaps.getPTZService();
            this.profileToken = profileToken;
            ptzPositionLimits = null;
            ptzVelocityLimits = null;
            capabilities = initCapabilities(ptz);
        } else {
            // Construction fails outright if the device has no PTZ service, so every instance
            // holds a service.
            throw new DriverException("PTZ is not supported on this device");
        }
    }

    public ImmutableSet<Capabilities> getCapabilities() {
        return capabilities;
    }

    /**
     * Empty when the node token is null, the node cannot be fetched, or no space, preset or tour
     * support was found.
     */
    public boolean isConfigured() {
        return !capabilities.isEmpty();
    }

    @Override
    public void triggerPreset(final String name) {
        // The name is sent as the preset token, which matches the token-based names that
        // getPTZPresets hands out.
        if (capabilities.contains(Capabilities.TRIGGER_PTZ_PRESETS)) {
            final GotoPreset gtp = new GotoPreset();
            gtp.setProfileToken(profileToken);
            gtp.setPresetToken(name);
            ptzService.execute(gtp, GotoPresetResponse.class);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    public void gotoHomePreset() {
        // Home position shares the preset capability, because there is no separate capability for
        // it.
        if (capabilities.contains(Capabilities.TRIGGER_PTZ_PRESETS)) {
            final GotoHomePosition ghp = new GotoHomePosition();
            ghp.setProfileToken(profileToken);
            ptzService.execute(ghp, GotoHomePositionResponse.class);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public void triggerPattern(final String name) {
        // The name is used as the preset-tour token, as getPTZPatterns sets pattern names from
        // tour tokens.
        if (capabilities.contains(Capabilities.TRIGGER_PTZ_PATTERNS)) {
            final OperatePresetTour opt = new OperatePresetTour();
            opt.setPresetTourToken(name);
            opt.setProfileToken(profileToken);
            // START is the only tour operation this client sends.
            opt.setOperation(PTZPresetTourOperation.START);
            ptzService.execute(opt, OperatePresetTourResponse.class);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Finds the first space whose URI equals uri and writes its X range as pan limits and its Y
     * range as tilt limits. Returns true if at least one axis had finite bounds. A null or empty
     * list, a null uri, or no match returns false and leaves the builder untouched.
     */
    private boolean getPTLimits(final PTZLimits.Builder limits, final String uri, final List<Space2DDescription> spaces) {
        boolean found = false;
        if (spaces != null && !spaces.isEmpty()) {
            for (final Space2DDescription space : spaces) {
                if (uri != null && uri.equals(space.getURI())) {
                    FloatRange range = space.getXRange();
                    if (range != null) {
                        final float min = range.getMin();
                        final float max = range.getMax();
                        // Any infinite bound marks the axis as unlimited, so no limits are set and
                        // this axis does not make found true.
                        if (min == Float.NEGATIVE_INFINITY ||
                                min == Float.POSITIVE_INFINITY ||
                                max == Float.NEGATIVE_INFINITY ||
                                max == Float.POSITIVE_INFINITY) {
                            LOG.debug("Pan min and/or max limits for {} are disabled", uri);
                        } else {
                            // Max is passed before min. For example, a range of -1.0..1.0 gives
                            // panLimits(1000, -1000).
                            limits.panLimits(Math.round(max * ptzScaleFactor), Math.round(min * ptzScaleFactor));
                            found = true;
                        }
                    }
                    if ((range = space.getYRange()) != null) {
                        final float min = range.getMin();
                        final float max = range.getMax();
                        if (min == Float.NEGATIVE_INFINITY ||
                                min == Float.POSITIVE_INFINITY ||
                                max == Float.NEGATIVE_INFINITY ||
                                max == Float.POSITIVE_INFINITY) {
                            LOG.debug("Tilt min and/or max limits for {} are disabled", uri);
                        } else {
                            limits.tiltLimits(Math.round(max * ptzScaleFactor), Math.round(min * ptzScaleFactor));
                            found = true;
                        }
                    }
                    // Only the first matching URI is used; later duplicates are ignored.
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Same matching and infinity rules as getPTLimits, applied to the single zoom axis in the X
     * range.
     */
    private boolean getZLimits(final PTZLimits.Builder limits, final String uri, final List<Space1DDescription> spaces) {
        boolean found = false;
        if (spaces != null && !spaces.isEmpty()) {
            for (final Space1DDescription space : spaces) {
                if (uri != null && uri.equals(space.getURI())) {
                    final FloatRange range = space.getXRange();
                    if (range != null) {
                        final float min = range.getMin();
                        final float max = range.getMax();
                        if (min == Float.NEGATIVE_INFINITY ||
                                min == Float.POSITIVE_INFINITY ||
                                max == Float.NEGATIVE_INFINITY ||
                                max == Float.POSITIVE_INFINITY) {
                            LOG.debug("Zoom min and/or max limits for {} are disabled", uri);
                        } else {
                            // For example, a zoom range of 0.0..1.0 gives zoomLimits(1000, 0).
                            limits.zoomLimits(Math.round(max * ptzScaleFactor), Math.round(min * ptzScaleFactor));
                            found = true;
                        }
                    }
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Runs once from the constructor. Besides returning the capability set, it fills
     * ptzPositionLimits, ptzVelocityLimits and the relative-move fields as side effects. Each
     * stage that cannot proceed returns whatever was built so far rather than failing
     * construction.
     */
    private ImmutableSet<Capabilities> initCapabilities(final PTZConfiguration ptz) {
        final ImmutableSet.Builder<Capabilities> builder = ImmutableSet.builder();
        final String nodeToken = ptz.getNodeToken();

        // if nodeToken is empty, we're done here ...
        if (nodeToken == null) {
            LOG.debug("Empty PTZ node token for profile {}", profileToken);
            return builder.build();
        }
        LOG.debug("PTZ node token for profile {} is {}", profileToken, nodeToken);

        PTZNode node = null;
        // get the PTZ node using the token from the profile ...
        try {
            final GetNode getNodeRequest = new GetNode();
            getNodeRequest.setNodeToken(nodeToken);
            // Any failure here, including a service exception, only downgrades the client; it is
            // logged with the endpoint and construction continues with node null.
            final GetNodeResponse getNodeResponse = ptzService.execute(getNodeRequest, GetNodeResponse.class);
            node = getNodeResponse.getPTZNode();
        } catch (final Exception ex) {
            LOG.warn("Failed to get PTZNode for {}", ptzService.getServiceEndpoint(), ex);
        }

        // Ok, if we didn't get a node, we're done here ...
        if (node == null) {
            LOG.debug("Empty PTZ node for node token {}", nodeToken);
            return builder.build();
        }

        // Derive position, velocity and relative move capabilities from
        // the spaces the node supports.
        final PTZSpaces spaces = node.getSupportedPTZSpaces();
        if (spaces == null) {
            LOG.debug("spaces is empty");
        } else {
            boolean ptLimits;
            boolean zLimits;
            // Add GET_POSITION and SET_POSITION capabilities if
            // the absolute spaces were found.
            PTZLimits.Builder limits = PTZLimits.builder();
            // Absolute limits are looked up in the spaces named as defaults by the profile's
            // configuration, not in whichever space the node lists first.
            ptLimits = getPTLimits(limits,
                    ptz.getDefaultAbsolutePantTiltPositionSpace(), spaces.getAbsolutePanTiltPositionSpace());
            zLimits = getZLimits(limits,
                    ptz.getDefaultAbsoluteZoomPositionSpace(), spaces.getAbsoluteZoomPositionSpace());
            // Both pan/tilt and zoom limits are required for absolute positioning. On success a
            // fresh builder is started so the velocity limits are built separately.
            if (ptLimits && zLimits) {
                ptzPositionLimits = limits.build();
                limits = PTZLimits.builder();
                builder.add(Capabilities.GET_POSITION);
                builder.add(Capabilities.SET_POSITION);
            } else {
                LOG.debug("no absolute spaces");
            }
            // Add SET_PAN_TILT_VELOCITY and SET_ZOOM_VELOCITY capabilities if
            // the continuous spaces were found.
            ptLimits = getPTLimits(limits,
                    ptz.getDefaultContinuousPanTiltVelocitySpace(), spaces.getContinuousPanTiltVelocitySpace());
            zLimits = getZLimits(limits,
                    ptz.getDefaultContinuousZoomVelocitySpace(), spaces.getContinuousZoomVelocitySpace());
            // Unlike absolute positioning, either axis alone is enough. For example, a node with
            // only a continuous zoom space gets SET_ZOOM_VELOCITY but not SET_PAN_TILT_VELOCITY,
            // and ptzVelocityLimits holds only what was written to the builder.
            if (ptLimits || zLimits) {
                ptzVelocityLimits = limits.build();
                if (ptLimits) {
                    builder.add(Capabilities.SET_PAN_TILT_VELOCITY);
                } else {
                    LOG.debug("no continuous pan/tilt space");
                }
                if (zLimits) {
                    builder.add(Capabilities.SET_ZOOM_VELOCITY);
                } else {
                    LOG.debug("no continuous zoom space");
                }
            }
            // Add RELATIVE_PAN_TILT capabilities if the fov space
            // was found.
            try {
                // Takes the first relative space whose URI is in FOV_SPACES. Any exception, such
                // as a null list or a missing range, is caught, and RELATIVE_PAN_TILT is then not
                // added.
                spaces
                        .getRelativePanTiltTranslationSpace()
                        .stream()
                        .filter(space -> FOV_SPACES.contains(space.getURI()))
                        .findFirst()
                        .ifPresent(relativeSpace -> {
                            relativeSpaceUri = relativeSpace.getURI();
                            // The range maximum is divided by 100 so that callers pass
                            // percentages. For example, a max of 1.0 gives 0.01, and x=50 is sent
                            // as 0.5.
                            relativeXScaleFactor = relativeSpace.getXRange().getMax() / 100;
                            relativeYScaleFactor = relativeSpace.getYRange().getMax() / 100;
                            builder.add(Capabilities.RELATIVE_PAN_TILT);
                        });
            } catch (final Exception ex) {
                LOG.debug("Failed to assess relative pan/tilt capabilities", ex);
            }
        }

        // Add the preset capabilities if the node supports any presets
        if (node.getMaximumNumberOfPresets() > 0) {
            builder.add(Capabilities.GET_PTZ_PRESETS);
            builder.add(Capabilities.TRIGGER_PTZ_PRESETS);
            builder.add(Capabilities.PTZ_PRESET_CREATE);
            builder.add(Capabilities.PTZ_PRESET_DELETE);
            builder.add(Capabilities.PTZ_PRESET_REPOSITION);
        }

        // Add the pattern capabilities if the preset tours can be queried
        try {
            final GetPresetTours request = new GetPresetTours();
            request.setProfileToken(profileToken);
            // The response is not inspected: any successful reply, even one with no tours, grants
            // both pattern capabilities, and any exception grants neither.
            ptzService.execute(request, GetPresetToursResponse.class);
            builder.add(Capabilities.GET_PTZ_PATTERNS);
            builder.add(Capabilities.TRIGGER_PTZ_PATTERNS);
        } catch (final Exception ex) {
            LOG.debug("no patterns");
        }

        return builder.build();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // The service is not compared; equality depends on the profile token, the capability sets
        // and both limit objects.
        if (obj == null || obj instanceof OnvifPtzClient == false) {
            return false;
        }
        final OnvifPtzClient other = (OnvifPtzClient) obj;
        // The two containsAll checks together amount to set equality of the capability sets.
        return (profileToken.equals(other.profileToken) &&
                capabilities.containsAll(other.capabilities) &&
                other.capabilities.containsAll(capabilities) &&
                compare(ptzPositionLimits, other.ptzPositionLimits) &&
                compare(ptzVelocityLimits, other.ptzVelocityLimits));
    }

    /**
     * Null-aware equality: two nulls are equal, a null and a non-null are not, and otherwise
     * PTZLimits.equals decides.
     */
    private boolean compare(final PTZLimits lhs, final PTZLimits rhs) {
        if (lhs == null && rhs == null) {
            return true;
        } else if (lhs == null || rhs == null) {
            return false;
        } else {
            return lhs.equals(rhs);
        }
    }

    @Override
    public PTZPosition getPosition() {
        // Returns a position even when the status request fails or carries no data; only the axes
        // the device reported are set.
        PTZPosition position;
        if (capabilities.contains(Capabilities.GET_POSITION)) {
            LOG.debug("Getting PTZ position");
            position = new PTZPosition();
            final GetStatus gs = new GetStatus();
            gs.setProfileToken(profileToken);
            PTZVector vector = null;
            GetStatusResponse response;
            try {
                response = ptzService.execute(gs, GetStatusResponse.class);
                // A failed GetStatus is only logged, so callers cannot tell a failed request from
                // a device that reports no position.
                vector = response.getPTZStatus().getPosition();
            } catch (final Exception ex) {
                LOG.debug("GetStatus failed", ex);
            }
            if (vector == null) {
                LOG.debug("Position is empty");
            } else {
                // Note: not everyone bothers to populate all position values
                // not specifying one means that we don't know what it is on
                // the remote side.
                final Vector2D pt = vector.getPanTilt();
                if (pt == null) {
                    LOG.debug("Pan/tilt is empty");
                } else {
                    // Pan and tilt are set together from one vector. For example, pan 0.25 and
                    // tilt -0.1 become 250 and -100.
                    position.setX(Optional.of(Math.round(pt.getX() * ptzScaleFactor)));
                    position.setY(Optional.of(Math.round(pt.getY() * ptzScaleFactor)));
                }
                final Vector1D z = vector.getZoom();
                if (z == null) {
                    LOG.debug("Zoom is empty");
                } else {
                    position.setZ(Optional.of(Math.round(z.getX() * ptzScaleFactor)));
                }
            }
        } else {
            throw new UnsupportedOperationException();
        }
        return position;
    }

    @Override
    public PTZLimits getPositionLimits() {
        // Gated on SET_POSITION. Because GET_POSITION is always added with it, the limits are
        // non-null whenever this returns.
        if (capabilities.contains(Capabilities.SET_POSITION)) {
            return ptzPositionLimits;
        } else {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public void setPosition(final PTZPosition position) {
        if (capabilities.contains(Capabilities.SET_POSITION)) {
            LOG.debug("Setting PTZ position");
            final Optional<Integer> x = position.getX();
            final Optional<Integer> y = position.getY();
            final Optional<Integer> z = position.getZ();
            final PTZVector vec = new PTZVector();
            // If only one of x and y is present, the other is sent as 0 rather than left unset.
            // For example, x=500 with no y gives pan 0.5 and tilt 0.
            if (x.isPresent() || y.isPresent()) {
                final Vector2D panTilt = new Vector2D();
                panTilt.setX(x.isPresent() ? x.get() / (float) ptzScaleFactor : 0);
                panTilt.setY(y.isPresent() ? y.get() / (float) ptzScaleFactor : 0);
                vec.setPanTilt(panTilt);
            }
            // Zoom is omitted from the request when absent, so the device is not sent a zoom
            // target.
            if (z.isPresent()) {
                final Vector1D zoom = new Vector1D();
                zoom.setX(z.get() / (float) ptzScaleFactor);
                vec.setZoom(zoom);
            }
            final AbsoluteMove am = new AbsoluteMove();
            am.setProfileToken(profileToken);
            am.setPosition(vec);
            ptzService.execute(am, AbsoluteMoveResponse.class);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public PTZLimits getVelocityLimits() {
        // Returns whatever limits were built. Only the axes whose capability exists were filled
        // in.
        if (capabilities.contains(Capabilities.SET_PAN_TILT_VELOCITY) ||
                capabilities.contains(Capabilities.SET_ZOOM_VELOCITY)) {
            return ptzVelocityLimits;
        } else {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public void setVelocity(final Optional<Integer> panVelocity,
                            final Optional<Integer> tiltVelocity,
                            final Optional<Integer> zoomVelocity) {
        int vx;
        int vy;
        int vz;
        boolean stopPanTilt = false;
        boolean stopZoom = false;

        // Pan/tilt arguments are ignored when only zoom velocity is supported, and likewise zoom
        // when only pan/tilt is.
        if (capabilities.contains(Capabilities.SET_PAN_TILT_VELOCITY) ||
                capabilities.contains(Capabilities.SET_ZOOM_VELOCITY)) {
            final PTZSpeed ptzVelocity = new PTZSpeed();
            if (capabilities.contains(Capabilities.SET_PAN_TILT_VELOCITY)) {
                // Throws IllegalArgumentException when exactly one of pan and tilt is given; both
                // absent is allowed and simply leaves pan/tilt out of the request.
                Preconditions.checkArgument(panVelocity.isPresent() == tiltVelocity.isPresent(),
                        "Pan and tilt must both be specified");
                if (panVelocity.isPresent() && tiltVelocity.isPresent()) {
                    final Vector2D pt = new Vector2D();
                    vx = panVelocity.get();
                    vy = tiltVelocity.get();
                    // Velocities use the same 1/1000 scaling; for example, pan 300 and tilt -500
                    // are sent as 0.3 and -0.5.
                    pt.setX(vx / (float) ptzScaleFactor);
                    pt.setY(vy / (float) ptzScaleFactor);
                    ptzVelocity.setPanTilt(pt);
                    // A zero velocity on both pan and tilt is treated as a request to stop those
                    // axes.
                    stopPanTilt = vx == 0 && vy == 0;
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("PanTilt: (stop={}, pan={}, tilt={}, x={}, y={})",
                                stopPanTilt,
                                pt.getX(),
                                pt.getY(),
                                panVelocity.orElse(-1),
                                tiltVelocity.orElse(-1));
                    }
                }
            }
            if (capabilities.contains(Capabilities.SET_ZOOM_VELOCITY)) {
                if (zoomVelocity.isPresent()) {
                    final Vector1D zoomVector = new Vector1D();
                    ptzVelocity.setZoom(zoomVector);
                    vz = zoomVelocity.get();
                    zoomVector.setX(vz / (float) ptzScaleFactor);
                    stopZoom = vz == 0;
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Zoom: (stop={}, provided={})", stopZoom, vz);
                    }
                }
            }
            // Issue a stop for the axes whose velocity is zero, and a
            // continuous move unless both pan/tilt and zoom are stopping.
            if (stopZoom || stopPanTilt) {
                final Stop stop = new Stop();
                stop.setProfileToken(profileToken);
                stop.setPanTilt(stopPanTilt);
                stop.setZoom(stopZoom);
                ptzService.execute(stop, StopResponse.class);
            }
            // The move still carries every vector that was set, including any zero pan/tilt vector
            // for an axis that was just stopped.
            if (!stopZoom || !stopPanTilt) {
                final ContinuousMove cm = new ContinuousMove();
                cm.setProfileToken(profileToken);
                cm.setVelocity(ptzVelocity);
                ptzService.execute(cm, ContinuousMoveResponse.class);
            }
        } else {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public ImmutableList<PTZPattern> getPTZPatterns() {
        if (capabilities.contains(Capabilities.GET_PTZ_PATTERNS)) {
            final GetPresetTours gpt = new GetPresetTours();
            gpt.setProfileToken(profileToken);
            // Queries the device on every call, so the list reflects the current tours rather than
            // the probe made at construction.
            final GetPresetToursResponse response = ptzService.execute(gpt, GetPresetToursResponse.class);
            final List<PresetTour> patterns = response.getPresetTour();
            final ImmutableList.Builder<PTZPattern> builder = new ImmutableList.Builder<>();
            for (final PresetTour pattern : patterns) {
                // The tour token becomes the pattern name and the tour's display name becomes the
                // description. Each pattern keeps this client, so triggering it goes back through
                // triggerPattern with that token.
                builder.add(OnvifPtzPattern
                        .builder()
                        .name(pattern.getToken())
                        .description(pattern.getName())
                        .ptzClient(this)
                        .build());
            }
            return builder.build();
        } else {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public ImmutableList<PTZPreset> getPTZPresets() {
        if (capabilities.contains(Capabilities.GET_PTZ_PRESETS)) {
            final GetPresets gp = new GetPresets();
            gp.setProfileToken(profileToken);
            final GetPresetsResponse response = ptzService.execute(gp, GetPresetsResponse.class);
            final List<org.onvif.ver10.schema.PTZPreset> presets = response.getPreset();
            final ImmutableList.Builder<PTZPreset> builder = new ImmutableList.Builder<>();
            // Each preset gets the device token, its display name and this client, so later
            // operations on it run through this instance.
            presets.forEach(p -> builder.add(new OnvifPtzPreset(p.getToken(), p.getName(), this)));
            return builder.build();
        } else {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * x and y are percentages of the field of view, scaled by the factors derived from the
     * relative space's range maxima and tagged with its URI.
     */
    @Override
    public void fieldOfViewPanTilt(final int x, final int y) {
        if (capabilities.contains(Capabilities.RELATIVE_PAN_TILT)) {
            final RelativeMove relativeMove = new RelativeMove();
            relativeMove.setProfileToken(profileToken);
            final PTZVector vector = new PTZVector();
            relativeMove.setTranslation(vector);
            final Vector2D vec = new Vector2D();
            vec.setSpace(relativeSpaceUri);
            vec.setX(x * relativeXScaleFactor);
            vec.setY(y * relativeYScaleFactor);
            vector.setPanTilt(vec);
            ptzService.execute(relativeMove, RelativeMoveResponse.class);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public String createPreset(final Integer presetIndex) {
        if (capabilities.contains(Capabilities.PTZ_PRESET_CREATE)) {
            final SetPreset setPreset = new SetPreset();
            setPreset.setProfileToken(profileToken);
            // Only the name is chosen here, and the device assigns the token that is returned. For
            // example, index 3 is named PRESET3.
            setPreset.setPresetName("PRESET" + presetIndex);
            final SetPresetResponse response = ptzService.execute(setPreset, SetPresetResponse.class);
            return response.getPresetToken();
        } else {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public void deletePreset(final String presetToken) {
        if (capabilities.contains(Capabilities.PTZ_PRESET_DELETE)) {
            final RemovePreset removePreset = new RemovePreset();
            removePreset.setProfileToken(profileToken);
            removePreset.setPresetToken(presetToken);
            ptzService.execute(removePreset, RemovePresetResponse.class);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public void repositionPreset(final String presetToken) {
        if (capabilities.contains(Capabilities.PTZ_PRESET_REPOSITION)) {
            final SetPreset setPreset = new SetPreset();
            setPreset.setProfileToken(profileToken);
            // SetPreset with an existing token stores the camera's current position under that
            // preset, following ONVIF. The name is also reset to the token value.
            setPreset.setPresetName(presetToken);
            setPreset.setPresetToken(presetToken);
            ptzService.execute(setPreset, SetPresetResponse.class);
        } else {
            throw new UnsupportedOperationException();
        }
    }
}
