/*
 * Translates the driver's PTZController operations into ONVIF PTZ SOAP requests for one media
 * profile, sending each through the OnvifService taken from the device capabilities. The
 * constructor only checks its arguments. initialize() must run next: it queries the PTZ node,
 * derives the position, velocity and relative-move settings, and fills the capabilities set. Every
 * public operation checks that set first and throws UnsupportedOperationException when its
 * capability is absent. Device floats and driver integers convert through a fixed factor of 1000,
 * so a device value of 0.5 becomes 500 and 500 goes back as 0.5f.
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

import java.util.HashSet;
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
import org.onvif.ver20.ptz.wsdl.ContinuousMove;
import org.onvif.ver20.ptz.wsdl.GetNode;
import org.onvif.ver20.ptz.wsdl.GetNodeResponse;
import org.onvif.ver20.ptz.wsdl.GetPresetTours;
import org.onvif.ver20.ptz.wsdl.GetPresetToursResponse;
import org.onvif.ver20.ptz.wsdl.GetPresets;
import org.onvif.ver20.ptz.wsdl.GetPresetsResponse;
import org.onvif.ver20.ptz.wsdl.GetStatus;
import org.onvif.ver20.ptz.wsdl.GetStatusResponse;
import org.onvif.ver20.ptz.wsdl.GotoHomePosition;
import org.onvif.ver20.ptz.wsdl.GotoPreset;
import org.onvif.ver20.ptz.wsdl.OperatePresetTour;
import org.onvif.ver20.ptz.wsdl.RelativeMove;
import org.onvif.ver20.ptz.wsdl.RemovePreset;
import org.onvif.ver20.ptz.wsdl.SetPreset;
import org.onvif.ver20.ptz.wsdl.SetPresetResponse;
import org.onvif.ver20.ptz.wsdl.Stop;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client for calling ONVIF PTZ APIs
 *
 */

public class GenericOnvifPtzClient implements PTZController, OnvifPTZController {
    private static final Logger LOG = LoggerFactory.getLogger(GenericOnvifPtzClient.class);

    /**
     * Multiplier between the device's float coordinates and the driver's integer units. Limits and
     * positions are rounded after multiplying, so -0.2514 becomes -251, and outgoing values are
     * divided by it as floats.
     */
    private static final int ptzScaleFactor = 1000;
    /**
     * Relative translation space URIs treated as field-of-view spaces. initCapabilities uses the
     * first space in the device's relative list whose URI is in this set.
     */
    private static final Set<String> FOV_SPACES = ImmutableSet.of(
            "http://www.onvif.org/ver10/tptz/PanTiltSpaces/TranslationSpaceFov",
            "urn:schemas-meldavik-com:onvif:ptz/PanTiltSpaces/PercentFOVSpace");

    protected OnvifService ptzService;
    protected String profileToken;
    /**
     * Empty until initialize() runs. getCapabilities hands out this same mutable set, and
     * isConfigured tests whether it is empty.
     */
    protected Set<Capabilities> capabilities = new HashSet<>();
    /**
     * Stays null unless initialize() finds finite absolute pan/tilt and zoom ranges. SET_POSITION
     * is added only in that case, so getPositionLimits never returns it while null.
     */
    private PTZLimits ptzPositionLimits;
    /**
     * Built whenever either continuous velocity space has finite limits, in which case at least
     * one velocity capability is also added.
     */
    private PTZLimits ptzVelocityLimits;
    /**
     * These three are set together while RELATIVE_PAN_TILT is being added; fieldOfViewPanTilt
     * reads them.
     */
    private String relativeSpaceUri;
    private float relativeXScaleFactor;
    private float relativeYScaleFactor;

    /**
     * Profile PTZ configuration, kept so initialize() can read the node token and the default
     * space URIs.
     */
    private PTZConfiguration ptz;

    /**
     * Throws NullPointerException for any null argument and DriverException when the device
     * reports no PTZ support. No request is sent here, and the limits start as null.
     */
    public GenericOnvifPtzClient(OnvifCapabilities onvifCaps, String profileToken, PTZConfiguration ptz) {
        this.ptz = Preconditions.checkNotNull(ptz);
        Preconditions.checkNotNull(onvifCaps);
        Preconditions.checkNotNull(profileToken);
        if(!onvifCaps.supportsPTZ()) {
            throw new DriverException("PTZ is not supported on this device");
        }
        this.ptzService = onvifCaps.getPTZService();
        this.profileToken = profileToken;
        ptzPositionLimits = null;
        ptzVelocityLimits = null;
    }

    /**
     * Adds rather than replaces, so a second call unions its result into the set. A device whose
     * node cannot be read leaves the set empty and isConfigured false.
     */
    @Override
    public void initialize() {
        this.capabilities.addAll(initCapabilities(ptz));
    }

    @Override
    public Set<Capabilities> getCapabilities() {
        return this.capabilities;
    }

    @Override
    public boolean isConfigured() {
        return !this.capabilities.isEmpty();
    }

    /**
     * The given name is sent as the ONVIF preset token, matching the token that getPTZPresets
     * passes to OnvifPtzPreset.
     */
    public void triggerPreset(String name) {
        if (capabilities.contains(Capabilities.TRIGGER_PTZ_PRESETS)) {
            GotoPreset gtp = new GotoPreset();
            gtp.setProfileToken(profileToken);
            gtp.setPresetToken(name);
            ptzService.noResponseInvoker(gtp).invoke();
        } else {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Guarded by the preset trigger capability, since initCapabilities has no separate
     * home-position check.
     */
    public void gotoHomePreset() {
        if (capabilities.contains(Capabilities.TRIGGER_PTZ_PRESETS)) {
            GotoHomePosition ghp = new GotoHomePosition();
            ghp.setProfileToken(profileToken);
            ptzService.noResponseInvoker(ghp).invoke();
        } else {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Starts the preset tour whose token is given; getPTZPatterns exposes tour tokens as pattern
     * names.
     */
    public void triggerPattern(String name) {
        if (capabilities.contains(Capabilities.TRIGGER_PTZ_PATTERNS)) {
            OperatePresetTour opt = new OperatePresetTour();
            opt.setPresetTourToken(name);
            opt.setProfileToken(profileToken);
            opt.setOperation(PTZPresetTourOperation.START);
            ptzService.noResponseInvoker(opt).invoke();
        } else {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Looks for the first space whose URI matches the profile's default space. Returns true if
     * either axis has a finite range. A range with an infinite bound is treated as no limit. A
     * null or empty list returns false. A null uri matches no space.
     */
    private boolean getPTLimits(PTZLimits.Builder limits, String uri, List<Space2DDescription> spaces) {
        // Stays false when no space URI matches or both ranges are missing or unbounded. Ranges
        // found are still written into the builder.
        boolean found = false;
        if (null != spaces && !spaces.isEmpty()) {
            for (Space2DDescription space : spaces) {
                if (uri != null && uri.equals(space.getURI())) {
                    FloatRange range = space.getXRange();
                    if (range != null) {
                        float min = range.getMin();
                        float max = range.getMax();
                        // Either bound at positive or negative infinity counts as no limit, so
                        // that axis adds nothing to the builder.
                        if (min != Float.NEGATIVE_INFINITY && min != Float.POSITIVE_INFINITY
                                && max != Float.NEGATIVE_INFINITY && max != Float.POSITIVE_INFINITY) {
                            // Max is passed before min. A range of -1.0 to 1.0 gives pan limits of
                            // 1000 and -1000.
                            limits.panLimits(Math.round(max * ptzScaleFactor), Math.round(min * ptzScaleFactor));
                            found = true;
                        } else {
                            LOG.debug("Pan min and/or max limits for {} are disabled", uri);
                        }
                    }
                    range = space.getYRange();
                    if (range != null) {
                        float min = range.getMin();
                        float max = range.getMax();
                        if (min != Float.NEGATIVE_INFINITY && min != Float.POSITIVE_INFINITY
                                && max != Float.NEGATIVE_INFINITY && max != Float.POSITIVE_INFINITY) {
                            limits.tiltLimits(Math.round(max * ptzScaleFactor), Math.round(min * ptzScaleFactor));
                            found = true;
                        } else {
                            LOG.debug("Tilt min and/or max limits for {} are disabled", uri);
                        }
                    }
                    // Only the first space with a matching URI is read; later duplicates are
                    // ignored.
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Zoom counterpart of getPTLimits, with the same URI matching, infinity handling and
     * first-match rule, but on the single X range.
     */
    private boolean getZLimits(PTZLimits.Builder limits, String uri, List<Space1DDescription> spaces) {
        boolean found = false;
        if (null != spaces && !spaces.isEmpty()) {
            for (Space1DDescription space : spaces) {
                if (uri != null && uri.equals(space.getURI())) {
                    FloatRange range = space.getXRange();
                    if (range != null) {
                        float min = range.getMin();
                        float max = range.getMax();
                        if (min != Float.NEGATIVE_INFINITY && min != Float.POSITIVE_INFINITY
                                && max != Float.NEGATIVE_INFINITY && max != Float.POSITIVE_INFINITY) {
                            limits.zoomLimits(Math.round(max * ptzScaleFactor), Math.round(min * ptzScaleFactor));
                            found = true;
                        } else {
                            LOG.debug("Zoom min and/or max limits for {} are disabled", uri);
                        }
                    }
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Builds the capability set and, as side effects, stores the limits and relative-move settings
     * in the fields. The node token and node steps return an empty set early; later steps each add
     * their own capabilities independently.
     */
    private ImmutableSet<Capabilities> initCapabilities(PTZConfiguration ptz) {
        ImmutableSet.Builder<Capabilities> builder = ImmutableSet.builder();

        String nodeToken = ptz.getNodeToken();
        if (nodeToken == null) {
            LOG.debug("Empty PTZ node token for profile {}", profileToken);
            return builder.build();
        }
        LOG.debug("PTZ node token for profile {} is {}", profileToken, nodeToken);

        PTZNode node = null;
        try {
            GetNode getNodeRequest = new GetNode();
            getNodeRequest.setNodeToken(nodeToken);
            // Any failure of the GetNode request is logged and falls through to the null check
            // below, so the result is an empty set instead of an exception.
            node = ptzService.invoker(getNodeRequest, GetNodeResponse.class).invoke().getPTZNode();
        } catch (Exception ex) {
            LOG.warn("Failed to get PTZNode for {}", ptzService.getServiceEndpoint(), ex);
        }
        if (node == null) {
            LOG.debug("Empty PTZ node for node token {}", nodeToken);
            return builder.build();
        }

        // When the node has no space list, the position, velocity and relative steps are skipped,
        // but presets and patterns are still assessed.
        PTZSpaces spaces = node.getSupportedPTZSpaces();
        if (null == spaces) {
            LOG.debug("spaces is empty");
        } else {
            PTZLimits.Builder limits = PTZLimits.builder();

            // Absolute position support needs finite limits for both pan/tilt and zoom. If either
            // is missing, neither GET_POSITION nor SET_POSITION is added.
            boolean ptLimits =
                    getPTLimits(limits, ptz.getDefaultAbsolutePantTiltPositionSpace(), spaces.getAbsolutePanTiltPositionSpace());
            boolean zLimits = getZLimits(limits, ptz.getDefaultAbsoluteZoomPositionSpace(), spaces.getAbsoluteZoomPositionSpace());
            if (ptLimits && zLimits) {
                ptzPositionLimits = limits.build();
                // A fresh builder is needed so the velocity limits built next do not carry the
                // absolute position limits.
                limits = PTZLimits.builder();
                builder.add(Capabilities.GET_POSITION);
                builder.add(Capabilities.SET_POSITION);
            } else {
                LOG.debug("no absolute spaces");
            }

            // Unlike the absolute case, either axis group is enough. Finite pan/tilt alone gives
            // velocity limits and SET_PAN_TILT_VELOCITY without SET_ZOOM_VELOCITY.
            ptLimits = getPTLimits(
                    limits, ptz.getDefaultContinuousPanTiltVelocitySpace(), spaces.getContinuousPanTiltVelocitySpace());
            zLimits =
                    getZLimits(limits, ptz.getDefaultContinuousZoomVelocitySpace(), spaces.getContinuousZoomVelocitySpace());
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

            // A missing range or space list throws inside this block. The exception is only
            // logged, and RELATIVE_PAN_TILT is then not added.
            try {
                spaces
                    .getRelativePanTiltTranslationSpace().stream()
                    .filter(space -> FOV_SPACES.contains(space.getURI()))
                    .findFirst()
                    .ifPresent(relativeSpace -> {
                        relativeSpaceUri = relativeSpace.getURI();
                        // The space's maximum divided by 100 gives the step per driver unit. A
                        // range max of 50 gives 0.5, so fieldOfViewPanTilt(20, 0) sends an X of
                        // 10.0.
                        relativeXScaleFactor = relativeSpace.getXRange().getMax() / 100;
                        relativeYScaleFactor = relativeSpace.getYRange().getMax() / 100;
                        builder.add(Capabilities.RELATIVE_PAN_TILT);
                    });
            } catch (Exception ex) {
                LOG.debug("Failed to assess relative pan/tilt capabilities", ex);
            }
        }

        // All five preset capabilities depend only on the node allowing at least one preset.
        if (node.getMaximumNumberOfPresets() > 0) {
            builder.add(Capabilities.GET_PTZ_PRESETS);
            builder.add(Capabilities.TRIGGER_PTZ_PRESETS);
            builder.add(Capabilities.PTZ_PRESET_CREATE);
            builder.add(Capabilities.PTZ_PRESET_DELETE);
            builder.add(Capabilities.PTZ_PRESET_REPOSITION);
        }

        // GetPresetTours is sent only as a probe. Any exception from it means no pattern
        // capabilities, and its response is not read here.
        try {
            GetPresetTours request = new GetPresetTours();
            request.setProfileToken(profileToken);
            ptzService.noResponseInvoker(request).invoke();
            builder.add(Capabilities.GET_PTZ_PATTERNS);
            builder.add(Capabilities.TRIGGER_PTZ_PATTERNS);
        } catch (Exception ex) {
            LOG.debug("no patterns");
        }

        return builder.build();
    }

    /**
     * Two clients are equal when they share the profile token, hold the same capability set
     * (checked by containment both ways), and have matching position and velocity limits.
     */
    @Override
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }
        if(obj != null && obj instanceof GenericOnvifPtzClient) {
            GenericOnvifPtzClient other = (GenericOnvifPtzClient)obj;
            return profileToken.equals(other.profileToken)
                    && capabilities.containsAll(other.capabilities)
                    && other.capabilities.containsAll(capabilities)
                    && compare(ptzPositionLimits, other.ptzPositionLimits)
                    && compare(ptzVelocityLimits, other.ptzVelocityLimits);
        }
        return false;
    }

    /**
     * Null-safe comparison: two nulls match, and one null never matches a non-null value.
     */
    private boolean compare(PTZLimits lhs, PTZLimits rhs) {
        if(lhs == null && rhs == null) {
            return true;
        }
        if(lhs == null || rhs == null) {
            return false;
        }
        return lhs.equals(rhs);
    }

    /**
     * A failed GetStatus, or a missing position, pan/tilt or zoom part, is logged, and the
     * affected axes are left unset instead of raising an error.
     */
    public PTZPosition getPosition() {
        if (capabilities.contains(Capabilities.GET_POSITION)) {
            LOG.debug("Getting PTZ position");
            PTZPosition position = new PTZPosition();
            GetStatus gs = new GetStatus();
            gs.setProfileToken(profileToken);
            PTZVector vector = null;
            try {
                vector = ptzService.invoker(gs, GetStatusResponse.class).invoke().getPTZStatus().getPosition();
            } catch (Exception ex) {
                LOG.debug("GetStatus failed", ex);
            }

            if (vector == null) {
                LOG.debug("Position is empty");
            } else {
                Vector2D pt = vector.getPanTilt();
                if (pt == null) {
                    LOG.debug("Pan/tilt is empty");
                } else {
                    // A pan of 0.1234 becomes Math.round(123.4), which is 123.
                    position.setX(Optional.of(Math.round(pt.getX() * ptzScaleFactor)));
                    position.setY(Optional.of(Math.round(pt.getY() * ptzScaleFactor)));
                }
                Vector1D z = vector.getZoom();
                if (z == null) {
                    LOG.debug("Zoom is empty");
                } else {
                    position.setZ(Optional.of(Math.round(z.getX() * ptzScaleFactor)));
                }
            }
            return position;
        } else {
            throw new UnsupportedOperationException();
        }
    }

    public PTZLimits getPositionLimits() {
        if (capabilities.contains(Capabilities.SET_POSITION)) {
            return ptzPositionLimits;
        } else {
            throw new UnsupportedOperationException();
        }
    }

    public void setPosition(PTZPosition position) {
        if (capabilities.contains(Capabilities.SET_POSITION)) {
            LOG.debug("Setting PTZ position");
            Optional<Integer> x = position.getX();
            Optional<Integer> y = position.getY();
            Optional<Integer> z = position.getZ();
            PTZVector vec = new PTZVector();
            // If only one of x or y is given, the other axis is sent as 0 instead of being left
            // out. Zoom is sent only when present.
            if (x.isPresent() || y.isPresent()) {
                Vector2D panTilt = new Vector2D();
                panTilt.setX(x.isPresent() ? x.get() / ((float)ptzScaleFactor) : 0);
                panTilt.setY(y.isPresent() ? y.get() / ((float)ptzScaleFactor) : 0);
                vec.setPanTilt(panTilt);
            }
            if (z.isPresent()) {
                Vector1D zoom = new Vector1D();
                zoom.setX(z.get() / ((float)ptzScaleFactor));
                vec.setZoom(zoom);
            }

            AbsoluteMove am = new AbsoluteMove();
            am.setProfileToken(profileToken);
            am.setPosition(vec);
            ptzService.noResponseInvoker(am).invoke();
        } else {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Returns the shared velocity limits whenever either velocity capability exists, even if only
     * one axis group has limits in it.
     */
    public PTZLimits getVelocityLimits() {
        if (capabilities.contains(Capabilities.SET_PAN_TILT_VELOCITY) || capabilities.contains(Capabilities.SET_ZOOM_VELOCITY)) {
            return ptzVelocityLimits;
        } else {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Issue a PTZ Continuous move command.
     * Explicit values are needed for stopping PanTilt or Zoom values.
     *   pan value: use 0 to stop
     *   tilt value: use 0 to stop
     *   zoom value: use 0 to stop
     *
     */
    public void setVelocity(Optional<Integer> panVelocity, Optional<Integer> tiltVelocity, Optional<Integer> zoomVelocity) {
        // Passing Optional.empty() for both pan and tilt, or for zoom, leaves that group out of
        // the move entirely.
        if (capabilities.contains(Capabilities.SET_PAN_TILT_VELOCITY) || capabilities.contains(Capabilities.SET_ZOOM_VELOCITY)) {
            boolean stopPanTilt = false;
            boolean stopZoom = false;
            PTZSpeed ptzVelocity = new PTZSpeed();

            if (capabilities.contains(Capabilities.SET_PAN_TILT_VELOCITY)) {
                // Applies only when pan/tilt velocity is supported. Giving pan without tilt, or
                // tilt without pan, throws IllegalArgumentException.
                Preconditions.checkArgument(panVelocity.isPresent() == tiltVelocity.isPresent(), "Pan and tilt must both be specified");
                if (panVelocity.isPresent() && tiltVelocity.isPresent()) {
                    Vector2D pt = new Vector2D();
                    int vx = panVelocity.get();
                    int vy = tiltVelocity.get();
                    pt.setX(vx / ((float)ptzScaleFactor));
                    pt.setY(vy / ((float)ptzScaleFactor));
                    ptzVelocity.setPanTilt(pt);
                    // Pan and tilt stop only when both are 0. A pan of 0 with a tilt of 200 sends
                    // a continuous move of (0.0, 0.2).
                    stopPanTilt = vx == 0 && vy == 0;
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(
                                "PanTilt: (stop={}, pan={}, tilt={}, x={}, y={})",
                                stopPanTilt,
                                pt.getX(),
                                pt.getY(),
                                panVelocity.orElse(-1),
                                tiltVelocity.orElse(-1));
                    }
                }
            }

            if (capabilities.contains(Capabilities.SET_ZOOM_VELOCITY) && zoomVelocity.isPresent()) {
                //zoom is optional, so it may not always be provided
                Vector1D zoomVector = new Vector1D();
                ptzVelocity.setZoom(zoomVector);
                int zoomVel = zoomVelocity.get();
                zoomVector.setX(zoomVel /((float)ptzScaleFactor));
                stopZoom = zoomVel == 0;
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Zoom: (stop={}, provided={})", stopZoom, zoomVel);
                }
            }

            // Sends a Stop for the axis groups whose velocity is zero. Example: pan 0, tilt 0,
            // zoom 300 sends Stop with panTilt true and zoom false, then the ContinuousMove below.
            if (stopZoom || stopPanTilt) {
                //explicitly stop PanTilt and Zoom
                Stop stop = new Stop();
                stop.setProfileToken(profileToken);
                stop.setPanTilt(stopPanTilt);
                stop.setZoom(stopZoom);
                ptzService.noResponseInvoker(stop).invoke();
            }
            // Skipped only when both groups are stopping. The velocity still holds any zero
            // pan/tilt vector, so the example above moves with pan/tilt (0, 0) and zoom 0.3.
            if (!stopZoom || !stopPanTilt) {
                //kick off the remaining value
                ContinuousMove cm = new ContinuousMove();
                cm.setProfileToken(profileToken);
                cm.setVelocity(ptzVelocity);
                ptzService.noResponseInvoker(cm).invoke();
            }
        } else {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Each tour's token becomes the pattern name and its ONVIF name becomes the description, so
     * triggerPattern can later start it by token.
     */
    public ImmutableList<PTZPattern> getPTZPatterns() {
        if (capabilities.contains(Capabilities.GET_PTZ_PATTERNS)) {
            GetPresetTours gpt = new GetPresetTours();
            gpt.setProfileToken(profileToken);
            List<PresetTour> patterns = ptzService.invoker(gpt, GetPresetToursResponse.class).invoke().getPresetTour();
            ImmutableList.Builder<PTZPattern> builder = new ImmutableList.Builder<>();
            for (PresetTour pattern : patterns) {
                builder.add(
                        OnvifPtzPattern.builder()
                        .name(pattern.getToken())
                        .description(pattern.getName())
                        .ptzClient(this).build());
            }
            return builder.build();
        } else {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Wraps each ONVIF preset as an OnvifPtzPreset holding its token, its name and this client.
     */
    public ImmutableList<PTZPreset> getPTZPresets() {
        if (capabilities.contains(Capabilities.GET_PTZ_PRESETS)) {
            GetPresets gp = new GetPresets();
            gp.setProfileToken(profileToken);

            List<org.onvif.ver10.schema.PTZPreset> presets =
                    ptzService.invoker(gp, GetPresetsResponse.class).invoke().getPreset();
            ImmutableList.Builder<PTZPreset> builder = new ImmutableList.Builder<>();
            presets.forEach(p -> builder.add(new OnvifPtzPreset(p.getToken(), p.getName(), this)));
            return builder.build();
        } else {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * x and y are driver units multiplied by the scale factors from initCapabilities, and are sent
     * in the matched field-of-view space.
     */
    public void fieldOfViewPanTilt(int x, int y) {
        if (capabilities.contains(Capabilities.RELATIVE_PAN_TILT)) {
            RelativeMove relativeMove = new RelativeMove();
            relativeMove.setProfileToken(profileToken);

            PTZVector vector = new PTZVector();
            relativeMove.setTranslation(vector);

            Vector2D vec = new Vector2D();
            vec.setSpace(relativeSpaceUri);
            vec.setX(x * relativeXScaleFactor);
            vec.setY(y * relativeYScaleFactor);
            vector.setPanTilt(vec);

            ptzService.noResponseInvoker(relativeMove).invoke();
        } else {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * The name is built from the index, so 3 gives PRESET3 and a null index gives PRESETnull. The
     * returned value is the token from the device's SetPresetResponse.
     */
    public String createPreset(Integer presetIndex) {
        if (capabilities.contains(Capabilities.PTZ_PRESET_CREATE)) {
            SetPreset setPreset = new SetPreset();
            setPreset.setProfileToken(profileToken);
            setPreset.setPresetName("PRESET" + presetIndex);

            return ptzService.invoker(setPreset, SetPresetResponse.class)
                    .invoke().getPresetToken();
        } else {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Removes the preset with this token; the request sends only the profile token and that preset
     * token.
     */
    public void deletePreset(String presetToken) {
        if (capabilities.contains(Capabilities.PTZ_PRESET_DELETE)) {
            RemovePreset removePreset = new RemovePreset();
            removePreset.setProfileToken(profileToken);
            removePreset.setPresetToken(presetToken);
            ptzService.noResponseInvoker(removePreset).invoke();
        } else {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Sends SetPreset with an existing token, so the device updates that preset to the current
     * position instead of creating a new one. The token also replaces the preset's name.
     */
    public void repositionPreset(String presetToken) {
        if (capabilities.contains(Capabilities.PTZ_PRESET_REPOSITION)) {
            SetPreset setPreset = new SetPreset();
            setPreset.setProfileToken(profileToken);
            setPreset.setPresetName(presetToken);
            setPreset.setPresetToken(presetToken);

            ptzService.noResponseInvoker(setPreset).invoke();
        } else {
            throw new UnsupportedOperationException();
        }
    }

}
