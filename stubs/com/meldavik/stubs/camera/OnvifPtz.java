// Stand-in for a camera's ONVIF PTZ service (part of the camera stand-in, see CameraStandIn): one
// pan/tilt/zoom head in the generic spaces, whose position follows absolute, relative and
// continuous moves over time, with presets kept in memory. Its one preset tour visits the stored
// presets in turn, a second each, from its Start until its Stop or a PTZ Stop.

package com.meldavik.stubs.camera;

import com.meldavik.stubs.camera.SoapStandIn.Empty;
import com.meldavik.stubs.camera.SoapStandIn.Jx;
import com.meldavik.stubs.camera.SoapStandIn.SoapFault;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.onvif.ver10.schema.FloatRange;
import org.onvif.ver10.schema.PTZConfiguration;
import org.onvif.ver10.schema.PTZNode;
import org.onvif.ver10.schema.PTZPreset;
import org.onvif.ver10.schema.PTZPresetTourOperation;
import org.onvif.ver10.schema.PresetTour;
import org.onvif.ver10.schema.PTZSpaces;
import org.onvif.ver10.schema.PTZSpeed;
import org.onvif.ver10.schema.PTZStatus;
import org.onvif.ver10.schema.PTZVector;
import org.onvif.ver10.schema.Space1DDescription;
import org.onvif.ver10.schema.Space2DDescription;
import org.onvif.ver10.schema.Vector1D;
import org.onvif.ver10.schema.Vector2D;
import org.onvif.ver20.ptz.wsdl.AbsoluteMove;
import org.onvif.ver20.ptz.wsdl.ContinuousMove;
import org.onvif.ver20.ptz.wsdl.GetCompatibleConfigurations;
import org.onvif.ver20.ptz.wsdl.GetCompatibleConfigurationsResponse;
import org.onvif.ver20.ptz.wsdl.GetConfigurations;
import org.onvif.ver20.ptz.wsdl.GetConfigurationsResponse;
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

final class OnvifPtz {
    static final String CONFIGURATION = "PTZConfiguration_1";
    private static final String NODE = "PTZNode_1";
    private static final String SPACES = "http://www.onvif.org/ver10/tptz/";
    private static final String ABS_PT = SPACES + "PanTiltSpaces/PositionGenericSpace";
    private static final String ABS_Z = SPACES + "ZoomSpaces/PositionGenericSpace";
    private static final String VEL_PT = SPACES + "PanTiltSpaces/VelocityGenericSpace";
    private static final String VEL_Z = SPACES + "ZoomSpaces/VelocityGenericSpace";
    private static final String FOV_PT = SPACES + "PanTiltSpaces/TranslationSpaceFov";
    private static final int MAX_PRESETS = 32;
    /** Generic units a second at full speed. */
    private static final float PAN_TILT_SPEED = 0.5f;
    private static final float ZOOM_SPEED = 0.25f;

    private final CameraStandIn camera;
    /** Pan, tilt in [-1, 1], zoom in [0, 1], as of {@link #since}, moving at the velocities. */
    private final float[] position = new float[3];
    private final float[] velocity = new float[3];
    private long since = System.nanoTime();
    private final Map<String, Object[]> presets = new LinkedHashMap<>();
    private int presetCount;
    /** The tour's token; it exists while a preset is stored. */
    static final String TOUR = "PresetTour_1";
    private Timer touring;

    OnvifPtz(CameraStandIn camera) {
        this.camera = camera;
    }

    PTZConfiguration configuration() {
        return Jx.make(PTZConfiguration.class, "token", CONFIGURATION, "name", "PTZ", "useCount", 1, "nodeToken", NODE,
                "defaultAbsolutePantTiltPositionSpace", ABS_PT, "defaultAbsoluteZoomPositionSpace", ABS_Z,
                "defaultContinuousPanTiltVelocitySpace", VEL_PT, "defaultContinuousZoomVelocitySpace", VEL_Z);
    }

    void register(SoapStandIn soap) {
        soap.on(GetConfigurations.class, r -> {
            GetConfigurationsResponse resp = new GetConfigurationsResponse();
            Jx.list(resp, "ptzConfiguration").add(configuration());
            return resp;
        });
        soap.on(GetCompatibleConfigurations.class, r -> {
            if (!camera.media().hasProfile(Jx.str(r, "profileToken"))) {
                throw SoapFault.invalidArg("NoProfile", "No such profile");
            }
            GetCompatibleConfigurationsResponse resp = new GetCompatibleConfigurationsResponse();
            Jx.list(resp, "ptzConfiguration").add(configuration());
            return resp;
        });
        soap.on(GetNode.class, r -> {
            if (!NODE.equals(Jx.str(r, "nodeToken"))) {
                throw SoapFault.invalidArg("NoEntity", "No such node");
            }
            PTZSpaces spaces = new PTZSpaces();
            Jx.list(spaces, "absolutePanTiltPositionSpace").add(space2(ABS_PT, -1, 1, -1, 1));
            Jx.list(spaces, "absoluteZoomPositionSpace").add(space1(ABS_Z, 0, 1));
            Jx.list(spaces, "relativePanTiltTranslationSpace").add(space2(FOV_PT, -1, 1, -1, 1));
            Jx.list(spaces, "continuousPanTiltVelocitySpace").add(space2(VEL_PT, -1, 1, -1, 1));
            Jx.list(spaces, "continuousZoomVelocitySpace").add(space1(VEL_Z, -1, 1));
            return Jx.make(GetNodeResponse.class, "ptzNode", Jx.make(PTZNode.class, "token", NODE, "name", "PTZ",
                    "supportedPTZSpaces", spaces, "maximumNumberOfPresets", MAX_PRESETS));
        });
        soap.on(GetStatus.class, r -> {
            check(Jx.str(r, "profileToken"));
            float[] p = now();
            return Jx.make(GetStatusResponse.class, "ptzStatus", Jx.make(PTZStatus.class, "position", vector(p)));
        });
        soap.on(AbsoluteMove.class, r -> {
            check(Jx.str(r, "profileToken"));
            PTZVector target = (PTZVector) Jx.get(r, "position");
            synchronized (this) {
                float[] p = now();
                Vector2D pt = target == null ? null : (Vector2D) Jx.get(target, "panTilt");
                Vector1D z = target == null ? null : (Vector1D) Jx.get(target, "zoom");
                if (pt != null) {
                    p[0] = within(pt.getX(), -1, 1);
                    p[1] = within(pt.getY(), -1, 1);
                }
                if (z != null) {
                    p[2] = within(z.getX(), 0, 1);
                }
                moveTo(p);
            }
            return new Empty("AbsoluteMoveResponse");
        });
        soap.on(RelativeMove.class, r -> {
            check(Jx.str(r, "profileToken"));
            PTZVector t = (PTZVector) Jx.get(r, "translation");
            synchronized (this) {
                float[] p = now();
                Vector2D pt = t == null ? null : (Vector2D) Jx.get(t, "panTilt");
                Vector1D z = t == null ? null : (Vector1D) Jx.get(t, "zoom");
                // one field of view spans 0.2 generic units unzoomed, a tenth of that at full zoom
                float fov = FOV_PT.equals(Jx.str(pt, "space")) ? 0.2f * (1 - 0.9f * p[2]) : 1;
                if (pt != null) {
                    p[0] = clamp(p[0] + pt.getX() * fov, -1, 1);
                    p[1] = clamp(p[1] + pt.getY() * fov, -1, 1);
                }
                if (z != null) {
                    p[2] = clamp(p[2] + z.getX(), 0, 1);
                }
                moveTo(p);
            }
            return new Empty("RelativeMoveResponse");
        });
        soap.on(ContinuousMove.class, r -> {
            check(Jx.str(r, "profileToken"));
            PTZSpeed speed = (PTZSpeed) Jx.get(r, "velocity");
            synchronized (this) {
                float[] p = now();
                Vector2D pt = speed == null ? null : (Vector2D) Jx.get(speed, "panTilt");
                Vector1D z = speed == null ? null : (Vector1D) Jx.get(speed, "zoom");
                moveTo(p);
                if (pt != null) {
                    velocity[0] = within(pt.getX(), -1, 1) * PAN_TILT_SPEED;
                    velocity[1] = within(pt.getY(), -1, 1) * PAN_TILT_SPEED;
                }
                if (z != null) {
                    velocity[2] = within(z.getX(), -1, 1) * ZOOM_SPEED;
                }
            }
            return new Empty("ContinuousMoveResponse");
        });
        soap.on(Stop.class, r -> {
            check(Jx.str(r, "profileToken"));
            Boolean panTilt = (Boolean) Jx.get(r, "panTilt");
            Boolean zoom = (Boolean) Jx.get(r, "zoom");
            synchronized (this) {
                tour(false);
                float[] p = now();
                float[] v = velocity.clone();
                moveTo(p);
                if (Boolean.FALSE.equals(panTilt)) {
                    velocity[0] = v[0];
                    velocity[1] = v[1];
                }
                if (Boolean.FALSE.equals(zoom)) {
                    velocity[2] = v[2];
                }
            }
            return new Empty("StopResponse");
        });
        soap.on(GetPresets.class, r -> {
            check(Jx.str(r, "profileToken"));
            GetPresetsResponse resp = new GetPresetsResponse();
            synchronized (this) {
                presets.forEach((token, p) -> Jx.list(resp, "preset").add(Jx.make(PTZPreset.class, "token", token,
                        "name", p[0], "ptzPosition", vector((float[]) p[1]))));
            }
            return resp;
        });
        soap.on(SetPreset.class, r -> {
            check(Jx.str(r, "profileToken"));
            String token = Jx.str(r, "presetToken");
            String name = Jx.str(r, "presetName");
            synchronized (this) {
                if (token != null && !presets.containsKey(token)) {
                    throw SoapFault.invalidArg("NoToken", "No such preset: " + token);
                }
                for (Map.Entry<String, Object[]> e : presets.entrySet()) {
                    if (name != null && name.equals(e.getValue()[0]) && !e.getKey().equals(token)) {
                        throw SoapFault.invalidArg("PresetExist", "A preset has the name " + name);
                    }
                }
                if (token == null && presets.size() >= MAX_PRESETS) {
                    throw new SoapFault("Receiver", "No room for a preset", "Action", "TooManyPresets");
                }
                if (token == null) {
                    do {
                        token = "Preset_" + ++presetCount;
                    } while (presets.containsKey(token));
                }
                Object[] old = presets.get(token);
                presets.put(token, new Object[] {name != null ? name : old != null ? old[0] : token, now()});
            }
            return Jx.make(SetPresetResponse.class, "presetToken", token);
        });
        soap.on(RemovePreset.class, r -> {
            check(Jx.str(r, "profileToken"));
            synchronized (this) {
                if (presets.remove(Jx.str(r, "presetToken")) == null) {
                    throw SoapFault.invalidArg("NoToken", "No such preset");
                }
            }
            return new Empty("RemovePresetResponse");
        });
        soap.on(GotoPreset.class, r -> {
            check(Jx.str(r, "profileToken"));
            synchronized (this) {
                Object[] p = presets.get(Jx.str(r, "presetToken"));
                if (p == null) {
                    throw SoapFault.invalidArg("NoToken", "No such preset");
                }
                moveTo(((float[]) p[1]).clone());
            }
            return new Empty("GotoPresetResponse");
        });
        soap.on(GotoHomePosition.class, r -> {
            check(Jx.str(r, "profileToken"));
            synchronized (this) {
                moveTo(new float[3]);
            }
            return new Empty("GotoHomePositionResponse");
        });
        soap.on(GetPresetTours.class, r -> {
            check(Jx.str(r, "profileToken"));
            GetPresetToursResponse resp = new GetPresetToursResponse();
            synchronized (this) {
                if (!presets.isEmpty()) {
                    Jx.list(resp, "presetTour").add(Jx.make(PresetTour.class, "token", TOUR, "name", "All presets"));
                }
            }
            return resp;
        });
        soap.on(OperatePresetTour.class, r -> {
            check(Jx.str(r, "profileToken"));
            synchronized (this) {
                if (presets.isEmpty() || !TOUR.equals(Jx.str(r, "presetTourToken"))) {
                    throw SoapFault.invalidArg("NoToken", "No such preset tour");
                }
                tour(Jx.get(r, "operation") == PTZPresetTourOperation.START);
            }
            return new Empty("OperatePresetTourResponse");
        });
    }

    /** Starts the tour over the presets stored now, or stops it. */
    private synchronized void tour(boolean start) {
        if (touring != null) {
            touring.cancel();
            touring = null;
        }
        if (start) {
            List<float[]> stops = new ArrayList<>();
            presets.values().forEach(p -> stops.add(((float[]) p[1]).clone()));
            touring = new Timer("preset-tour", true);
            touring.schedule(new TimerTask() {
                private int next;

                @Override
                public void run() {
                    synchronized (OnvifPtz.this) {
                        moveTo(stops.get(next++ % stops.size()).clone());
                    }
                }
            }, 0, 1000);
        }
    }

    /** Starts (or with all zero stops) a continuous move at speeds of -1 to 1, as ISAPI asks. */
    synchronized void continuous(float pan, float tilt, float zoom) {
        moveTo(now());
        velocity[0] = pan * PAN_TILT_SPEED;
        velocity[1] = tilt * PAN_TILT_SPEED;
        velocity[2] = zoom * ZOOM_SPEED;
    }

    private void check(String profileToken) {
        if (!camera.media().hasPtz(profileToken)) {
            throw SoapFault.invalidArg("NoProfile", "No PTZ profile " + profileToken);
        }
    }

    /** The position now, as the velocities moved it. */
    synchronized float[] now() {
        float dt = (System.nanoTime() - since) / 1e9f;
        return new float[] {clamp(position[0] + velocity[0] * dt, -1, 1), clamp(position[1] + velocity[1] * dt, -1, 1),
            clamp(position[2] + velocity[2] * dt, 0, 1)};
    }

    private void moveTo(float[] p) {
        System.arraycopy(p, 0, position, 0, 3);
        java.util.Arrays.fill(velocity, 0);
        since = System.nanoTime();
    }

    private static float within(float v, float min, float max) {
        if (v < min || v > max) {
            throw SoapFault.invalidArg("InvalidPosition", v + " is out of [" + min + ", " + max + "]");
        }
        return v;
    }

    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    private static PTZVector vector(float[] p) {
        return Jx.make(PTZVector.class, "panTilt", Jx.make(Vector2D.class, "x", p[0], "y", p[1], "space", ABS_PT),
                "zoom", Jx.make(Vector1D.class, "x", p[2], "space", ABS_Z));
    }

    private static Space2DDescription space2(String uri, float xmin, float xmax, float ymin, float ymax) {
        return Jx.make(Space2DDescription.class, "uri", uri, "xRange", range(xmin, xmax), "yRange", range(ymin, ymax));
    }

    private static Space1DDescription space1(String uri, float min, float max) {
        return Jx.make(Space1DDescription.class, "uri", uri, "xRange", range(min, max));
    }

    private static FloatRange range(float min, float max) {
        return Jx.make(FloatRange.class, "min", min, "max", max);
    }
}
