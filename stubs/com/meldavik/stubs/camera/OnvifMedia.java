// Stand-in for a camera's ONVIF media services, Media2 and Media (part of the camera stand-in, see
// CameraStandIn): one video source, its encoders and media profiles, which callers create, fill,
// reconfigure and delete; stream and snapshot URIs that point at the stand-in's RTSP and HTTP
// servers. One audio source (a microphone) with one G.711 (PCMU) encoder, in the main profile; a
// profile's stream carries audio while it holds both audio configurations.

package com.meldavik.stubs.camera;

import com.meldavik.stubs.camera.SoapStandIn.Empty;
import com.meldavik.stubs.camera.SoapStandIn.Jx;
import com.meldavik.stubs.camera.SoapStandIn.SoapFault;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.onvif.ver10.schema.AudioEncoder2Configuration;
import org.onvif.ver10.schema.AudioSource;
import org.onvif.ver10.schema.AudioSourceConfiguration;
import org.onvif.ver10.schema.FloatRange;
import org.onvif.ver10.schema.H264Configuration;
import org.onvif.ver10.schema.H264Profile;
import org.onvif.ver10.schema.IntRange;
import org.onvif.ver10.schema.MediaUri;
import org.onvif.ver10.schema.Profile;
import org.onvif.ver10.schema.VideoAnalyticsConfiguration;
import org.onvif.ver10.schema.VideoEncoder2Configuration;
import org.onvif.ver10.schema.VideoEncoder2ConfigurationOptions;
import org.onvif.ver10.schema.VideoEncoderConfiguration;
import org.onvif.ver10.schema.VideoEncoding;
import org.onvif.ver10.schema.VideoRateControl;
import org.onvif.ver10.schema.VideoRateControl2;
import org.onvif.ver10.schema.VideoResolution;
import org.onvif.ver10.schema.VideoResolution2;
import org.onvif.ver10.schema.VideoSource;
import org.onvif.ver10.schema.VideoSourceConfiguration;
import org.onvif.ver20.media.wsdl.AddConfiguration;
import org.onvif.ver20.media.wsdl.ConfigurationRef;
import org.onvif.ver20.media.wsdl.ConfigurationSet;
import org.onvif.ver20.media.wsdl.CreateProfile;
import org.onvif.ver20.media.wsdl.CreateProfileResponse;
import org.onvif.ver20.media.wsdl.DeleteProfile;
import org.onvif.ver20.media.wsdl.GetAnalyticsConfigurations;
import org.onvif.ver20.media.wsdl.GetAnalyticsConfigurationsResponse;
import org.onvif.ver20.media.wsdl.GetAudioEncoderConfigurations;
import org.onvif.ver20.media.wsdl.GetAudioEncoderConfigurationsResponse;
import org.onvif.ver20.media.wsdl.GetAudioSourceConfigurations;
import org.onvif.ver20.media.wsdl.GetAudioSourceConfigurationsResponse;
import org.onvif.ver20.media.wsdl.GetMetadataConfigurations;
import org.onvif.ver20.media.wsdl.GetMetadataConfigurationsResponse;
import org.onvif.ver20.media.wsdl.GetProfiles;
import org.onvif.ver20.media.wsdl.GetProfilesResponse;
import org.onvif.ver20.media.wsdl.GetSnapshotUri;
import org.onvif.ver20.media.wsdl.GetSnapshotUriResponse;
import org.onvif.ver20.media.wsdl.GetStreamUri;
import org.onvif.ver20.media.wsdl.GetStreamUriResponse;
import org.onvif.ver20.media.wsdl.GetVideoEncoderConfigurationOptions;
import org.onvif.ver20.media.wsdl.GetVideoEncoderConfigurationOptionsResponse;
import org.onvif.ver20.media.wsdl.GetVideoEncoderConfigurations;
import org.onvif.ver20.media.wsdl.GetVideoEncoderConfigurationsResponse;
import org.onvif.ver20.media.wsdl.GetVideoSourceConfigurations;
import org.onvif.ver20.media.wsdl.GetVideoSourceConfigurationsResponse;
import org.onvif.ver20.media.wsdl.MediaProfile;
import org.onvif.ver20.media.wsdl.RemoveConfiguration;
import org.onvif.ver20.media.wsdl.SetSynchronizationPoint;
import org.onvif.ver20.media.wsdl.SetVideoEncoderConfiguration;

final class OnvifMedia {
    static final String VIDEO_SOURCE = "VideoSource_1";
    private static final String VSC = "VideoSourceConfig_1";
    private static final String ANALYTICS = "VideoAnalytics_1";
    static final String AUDIO_SOURCE = "AudioSource_1";
    private static final String ASC = "AudioSourceConfig_1";
    private static final String AEC = "AudioEncoder_1";
    private static final int MAX_PROFILES = 8;
    static final int[][] RESOLUTIONS = {{1280, 720}, {640, 360}};
    private static final int MIN_KBPS = 256;
    private static final int MAX_KBPS = 8192;

    private final CameraStandIn camera;
    private final Map<String, Encoder> encoders = new LinkedHashMap<>();
    private final Map<String, Prof> profiles = new LinkedHashMap<>();
    private int created;

    /** A video encoder configuration. */
    static final class Encoder {
        final String token;
        int width;
        int height;
        float fps = Clips.FPS;
        int kbps;
        int gov = Clips.FPS;
        float quality = 50;
        String profile = "Main";

        Encoder(String token, int width, int height, int kbps) {
            this.token = token;
            this.width = width;
            this.height = height;
            this.kbps = kbps;
        }
    }

    /** A media profile: its name and the tokens of its configurations. */
    static final class Prof {
        final String token;
        final String name;
        final boolean fixed;
        String vsc;
        String vec;
        String ptz;
        String analytics;
        String asc;
        String aec;

        Prof(String token, String name, boolean fixed) {
            this.token = token;
            this.name = name;
            this.fixed = fixed;
        }
    }

    OnvifMedia(CameraStandIn camera) {
        this.camera = camera;
        encoders.put("VideoEncoder_1", new Encoder("VideoEncoder_1", 1280, 720, 4096));
        encoders.put("VideoEncoder_2", new Encoder("VideoEncoder_2", 640, 360, 1024));
        encoders.put("VideoEncoder_3", new Encoder("VideoEncoder_3", 640, 360, 1024));
        Prof main = new Prof("Profile_1", "MainStream", true);
        main.vsc = VSC;
        main.vec = "VideoEncoder_1";
        main.ptz = OnvifPtz.CONFIGURATION;
        main.analytics = ANALYTICS;
        main.asc = ASC;
        main.aec = AEC;
        Prof sub = new Prof("Profile_2", "SubStream", true);
        sub.vsc = VSC;
        sub.vec = "VideoEncoder_2";
        profiles.put(main.token, main);
        profiles.put(sub.token, sub);
    }

    /** The encoder resolution of a profile, which its stream has; null for no such profile. */
    synchronized int[] resolution(String profileToken) {
        Prof p = profiles.get(profileToken);
        Encoder e = p == null || p.vec == null ? null : encoders.get(p.vec);
        return e == null ? null : new int[] {e.width, e.height};
    }

    /** Whether a profile's stream carries audio: it holds an audio source and an audio encoder. */
    synchronized boolean hasAudio(String profileToken) {
        Prof p = profiles.get(profileToken);
        return p != null && p.asc != null && p.aec != null;
    }

    synchronized boolean hasProfile(String profileToken) {
        return profiles.containsKey(profileToken);
    }

    synchronized boolean hasPtz(String profileToken) {
        Prof p = profiles.get(profileToken);
        return p != null && p.ptz != null;
    }

    void register(SoapStandIn soap) {
        // Media2
        soap.on(GetProfiles.class, this::profiles2);
        soap.on(CreateProfile.class, r -> Jx.make(CreateProfileResponse.class, "token", create(Jx.str(r, "name"))));
        soap.on(DeleteProfile.class, r -> delete(Jx.str(r, "token"), "DeleteProfileResponse"));
        soap.on(AddConfiguration.class, this::add);
        soap.on(RemoveConfiguration.class, this::remove);
        soap.on(GetVideoSourceConfigurations.class, r -> {
            GetVideoSourceConfigurationsResponse resp = new GetVideoSourceConfigurationsResponse();
            if (matches(r, VSC)) {
                Jx.list(resp, "configurations").add(vsc());
            }
            return resp;
        });
        soap.on(GetVideoEncoderConfigurations.class, r -> {
            GetVideoEncoderConfigurationsResponse resp = new GetVideoEncoderConfigurationsResponse();
            selectEncoders(e -> matches(r, e.token)).forEach(e -> Jx.list(resp, "configurations").add(vec2(e)));
            return resp;
        });
        soap.on(GetAnalyticsConfigurations.class, r -> {
            GetAnalyticsConfigurationsResponse resp = new GetAnalyticsConfigurationsResponse();
            if (matches(r, ANALYTICS)) {
                Jx.list(resp, "configurations").add(analytics());
            }
            return resp;
        });
        soap.on(GetAudioSourceConfigurations.class, r -> {
            GetAudioSourceConfigurationsResponse resp = new GetAudioSourceConfigurationsResponse();
            if (matches(r, ASC)) {
                Jx.list(resp, "configurations").add(asc());
            }
            return resp;
        });
        soap.on(GetAudioEncoderConfigurations.class, r -> {
            GetAudioEncoderConfigurationsResponse resp = new GetAudioEncoderConfigurationsResponse();
            if (matches(r, AEC)) {
                Jx.list(resp, "configurations").add(aec());
            }
            return resp;
        });
        soap.on(GetMetadataConfigurations.class, r -> new GetMetadataConfigurationsResponse());
        soap.on(GetVideoEncoderConfigurationOptions.class, r -> {
            GetVideoEncoderConfigurationOptionsResponse resp = new GetVideoEncoderConfigurationOptionsResponse();
            Jx.list(resp, "options").add(options2());
            return resp;
        });
        soap.on(SetVideoEncoderConfiguration.class, r -> setEncoder((VideoEncoder2Configuration) Jx.get(r, "configuration")));
        soap.on(GetStreamUri.class, r -> {
            if (!"RtspUnicast".equals(Jx.str(r, "protocol")) && !"RTSP".equals(Jx.str(r, "protocol"))) {
                throw SoapFault.invalidArg("InvalidStreamSetup", "Only RtspUnicast streams");
            }
            return Jx.make(GetStreamUriResponse.class, "uri", streamUri(Jx.str(r, "profileToken")));
        });
        soap.on(GetSnapshotUri.class, r -> Jx.make(GetSnapshotUriResponse.class, "uri",
                snapshotUri(Jx.str(r, "profileToken"))));
        soap.on(SetSynchronizationPoint.class, r -> {
            profile(Jx.str(r, "profileToken"));
            return new Empty("SetSynchronizationPointResponse");
        });
        // Media
        soap.on(org.onvif.ver10.media.wsdl.GetVideoSources.class, r -> {
            org.onvif.ver10.media.wsdl.GetVideoSourcesResponse resp = new org.onvif.ver10.media.wsdl.GetVideoSourcesResponse();
            Jx.list(resp, "videoSources").add(Jx.make(VideoSource.class, "token", VIDEO_SOURCE));
            return resp;
        });
        soap.on(org.onvif.ver10.media.wsdl.GetAudioSources.class, r -> {
            org.onvif.ver10.media.wsdl.GetAudioSourcesResponse resp = new org.onvif.ver10.media.wsdl.GetAudioSourcesResponse();
            Jx.list(resp, "audioSources").add(Jx.make(AudioSource.class, "token", AUDIO_SOURCE));
            return resp;
        });
        soap.on(org.onvif.ver10.media.wsdl.GetProfiles.class, r -> {
            org.onvif.ver10.media.wsdl.GetProfilesResponse resp = new org.onvif.ver10.media.wsdl.GetProfilesResponse();
            synchronized (this) {
                profiles.values().forEach(p -> Jx.list(resp, "profiles").add(profile1(p)));
            }
            return resp;
        });
        soap.on(org.onvif.ver10.media.wsdl.GetVideoEncoderConfigurations.class, r -> {
            org.onvif.ver10.media.wsdl.GetVideoEncoderConfigurationsResponse resp =
                    new org.onvif.ver10.media.wsdl.GetVideoEncoderConfigurationsResponse();
            selectEncoders(e -> true).forEach(e -> Jx.list(resp, "configurations").add(vec1(e)));
            return resp;
        });
        soap.on(org.onvif.ver10.media.wsdl.GetStreamUri.class, r -> Jx.make(
                org.onvif.ver10.media.wsdl.GetStreamUriResponse.class, "mediaUri", mediaUri(streamUri(Jx.str(r, "profileToken")))));
        soap.on(org.onvif.ver10.media.wsdl.GetSnapshotUri.class, r -> Jx.make(
                org.onvif.ver10.media.wsdl.GetSnapshotUriResponse.class, "mediaUri", mediaUri(snapshotUri(Jx.str(r, "profileToken")))));
        soap.on(org.onvif.ver10.media.wsdl.SetSynchronizationPoint.class, r -> {
            profile(Jx.str(r, "profileToken"));
            return new Empty("SetSynchronizationPointResponse");
        });
    }

    private static boolean matches(Object request, String token) {
        String wanted = Jx.str(request, "configurationToken");
        return wanted == null || wanted.equals(token);
    }

    private synchronized List<Encoder> selectEncoders(Predicate<Encoder> filter) {
        List<Encoder> list = new ArrayList<>();
        encoders.values().stream().filter(filter).forEach(list::add);
        return list;
    }

    private Prof profile(String token) {
        Prof p = profiles.get(token);
        if (p == null) {
            throw SoapFault.invalidArg("NoProfile", "No such profile: " + token);
        }
        return p;
    }

    private synchronized String streamUri(String profileToken) {
        Prof p = profile(profileToken);
        if (p.vsc == null || p.vec == null) {
            throw new SoapFault("Receiver", "The profile has no video", "Action", "IncompleteConfiguration");
        }
        return camera.rtspUri("/onvif/" + p.token);
    }

    private synchronized String snapshotUri(String profileToken) {
        Prof p = profile(profileToken);
        if (p.vsc == null || p.vec == null) {
            throw new SoapFault("Receiver", "The profile has no video", "Action", "IncompleteConfiguration");
        }
        return camera.httpUri("/snapshot/" + p.token + ".jpg");
    }

    private static MediaUri mediaUri(String uri) {
        return Jx.make(MediaUri.class, "uri", uri, "invalidAfterConnect", false, "invalidAfterReboot", false,
                "timeout", "PT0S");
    }

    private synchronized String create(String name) {
        if (profiles.size() >= MAX_PROFILES) {
            throw new SoapFault("Receiver", "Too many profiles", "Action", "MaxNVTProfiles");
        }
        if (name == null || name.isBlank()) {
            throw SoapFault.invalidArg("InvalidArgs", "A profile needs a name");
        }
        String token;
        do {
            token = "Profile_" + (3 + created++);
        } while (profiles.containsKey(token));
        profiles.put(token, new Prof(token, name, false));
        return token;
    }

    private synchronized Object delete(String token, String response) {
        Prof p = profile(token);
        if (p.fixed) {
            throw new SoapFault("Sender", "A fixed profile stays", "Action", "DeletionOfFixedProfile");
        }
        profiles.remove(token);
        return new Empty(response);
    }

    private synchronized Object add(AddConfiguration r) {
        Prof p = profile(Jx.str(r, "profileToken"));
        for (ConfigurationRef ref : Jx.<ConfigurationRef>list(r, "configuration")) {
            String type = Jx.str(ref, "type");
            String token = Jx.str(ref, "token");
            switch (String.valueOf(type)) {
                case "VideoSource":
                    p.vsc = known(token == null ? VSC : token, VSC.equals(token) || token == null);
                    break;
                case "VideoEncoder":
                    p.vec = known(token, token != null && encoders.containsKey(token));
                    break;
                case "PTZ":
                    p.ptz = known(token == null ? OnvifPtz.CONFIGURATION : token,
                            token == null || OnvifPtz.CONFIGURATION.equals(token));
                    break;
                case "Analytics":
                    p.analytics = known(token == null ? ANALYTICS : token, token == null || ANALYTICS.equals(token));
                    break;
                case "AudioSource":
                    p.asc = known(token == null ? ASC : token, token == null || ASC.equals(token));
                    break;
                case "AudioEncoder":
                    p.aec = known(token == null ? AEC : token, token == null || AEC.equals(token));
                    break;
                default:
                    throw new SoapFault("Receiver", "No " + type + " configurations", "Action", "ConfigurationConflict");
            }
        }
        return new Empty("AddConfigurationResponse");
    }

    private static String known(String token, boolean ok) {
        if (!ok) {
            throw SoapFault.invalidArg("NoConfig", "No such configuration: " + token);
        }
        return token;
    }

    private synchronized Object remove(RemoveConfiguration r) {
        Prof p = profile(Jx.str(r, "profileToken"));
        for (ConfigurationRef ref : Jx.<ConfigurationRef>list(r, "configuration")) {
            String type = String.valueOf(Jx.str(ref, "type"));
            boolean all = type.equals("All");
            if (all || type.equals("VideoSource")) {
                p.vsc = null;
            }
            if (all || type.equals("VideoEncoder")) {
                p.vec = null;
            }
            if (all || type.equals("PTZ")) {
                p.ptz = null;
            }
            if (all || type.equals("Analytics")) {
                p.analytics = null;
            }
            if (all || type.equals("AudioSource")) {
                p.asc = null;
            }
            if (all || type.equals("AudioEncoder")) {
                p.aec = null;
            }
        }
        return new Empty("RemoveConfigurationResponse");
    }

    private synchronized Object setEncoder(VideoEncoder2Configuration c) {
        Encoder e = c == null ? null : encoders.get(c.getToken());
        if (e == null) {
            throw SoapFault.invalidArg("NoConfig", "No such encoder");
        }
        VideoResolution2 res = (VideoResolution2) Jx.get(c, "resolution");
        VideoRateControl2 rate = (VideoRateControl2) Jx.get(c, "rateControl");
        int width = res == null ? e.width : (Integer) Jx.get(res, "width");
        int height = res == null ? e.height : (Integer) Jx.get(res, "height");
        boolean known = false;
        for (int[] r : RESOLUTIONS) {
            known |= r[0] == width && r[1] == height;
        }
        String encoding = Jx.str(c, "encoding");
        if (!known || (encoding != null && !encoding.equals("H264"))) {
            throw new SoapFault("Sender", "Not supported: " + encoding + " " + width + "x" + height, "InvalidArgVal",
                    "ConfigModify");
        }
        int kbps = rate == null ? e.kbps : (Integer) Jx.get(rate, "bitrateLimit");
        if (kbps < MIN_KBPS || kbps > MAX_KBPS) {
            throw new SoapFault("Sender", "Bitrate out of range: " + kbps, "InvalidArgVal", "ConfigModify");
        }
        e.width = width;
        e.height = height;
        e.kbps = kbps;
        e.quality = (Float) Jx.get(c, "quality");
        Integer gov = (Integer) Jx.get(c, "govLength");
        e.gov = gov == null ? e.gov : gov;
        e.profile = Jx.str(c, "profile") == null ? e.profile : Jx.str(c, "profile");
        return new Empty("SetVideoEncoderConfigurationResponse");
    }

    private synchronized Object profiles2(GetProfiles r) {
        String token = Jx.str(r, "token");
        List<String> types = Jx.list(r, "type");
        boolean all = types.contains("All");
        GetProfilesResponse resp = new GetProfilesResponse();
        if (token != null) {
            profile(token);
        }
        for (Prof p : profiles.values()) {
            if (token != null && !token.equals(p.token)) {
                continue;
            }
            ConfigurationSet set = new ConfigurationSet();
            if (p.vsc != null && (all || types.contains("VideoSource"))) {
                set.setVideoSource(vsc());
            }
            if (p.vec != null && (all || types.contains("VideoEncoder"))) {
                set.setVideoEncoder(vec2(encoders.get(p.vec)));
            }
            if (p.ptz != null && (all || types.contains("PTZ"))) {
                set.setPTZ(camera.ptz().configuration());
            }
            if (p.analytics != null && (all || types.contains("Analytics"))) {
                set.setAnalytics(analytics());
            }
            if (p.asc != null && (all || types.contains("AudioSource"))) {
                set.setAudioSource(asc());
            }
            if (p.aec != null && (all || types.contains("AudioEncoder"))) {
                set.setAudioEncoder(aec());
            }
            MediaProfile mp = Jx.make(MediaProfile.class, "name", p.name, "token", p.token, "configurations", set);
            Jx.list(resp, "profiles").add(mp);
        }
        return resp;
    }

    private Profile profile1(Prof p) {
        Profile profile = new Profile();
        profile.setName(p.name);
        profile.setToken(p.token);
        if (p.vsc != null) {
            profile.setVideoSourceConfiguration(vsc());
        }
        if (p.vec != null) {
            profile.setVideoEncoderConfiguration(vec1(encoders.get(p.vec)));
        }
        if (p.ptz != null) {
            profile.setPTZConfiguration(camera.ptz().configuration());
        }
        if (p.analytics != null) {
            profile.setVideoAnalyticsConfiguration(analytics());
        }
        return profile;
    }

    private int useCount(Predicate<Prof> uses) {
        return (int) profiles.values().stream().filter(uses).count();
    }

    private synchronized VideoSourceConfiguration vsc() {
        return Jx.make(VideoSourceConfiguration.class, "token", VSC, "name", "VideoSourceConfig", "useCount",
                useCount(p -> p.vsc != null), "sourceToken", VIDEO_SOURCE);
    }

    private synchronized VideoAnalyticsConfiguration analytics() {
        return Jx.make(VideoAnalyticsConfiguration.class, "token", ANALYTICS, "name", "VideoAnalytics", "useCount",
                useCount(p -> p.analytics != null));
    }

    private synchronized AudioSourceConfiguration asc() {
        return Jx.make(AudioSourceConfiguration.class, "token", ASC, "name", "AudioSourceConfig", "useCount",
                useCount(p -> p.asc != null), "sourceToken", AUDIO_SOURCE);
    }

    private synchronized AudioEncoder2Configuration aec() {
        return Jx.make(AudioEncoder2Configuration.class, "token", AEC, "name", "AudioEncoder", "useCount",
                useCount(p -> p.aec != null), "encoding", "PCMU", "bitrate", 64, "sampleRate", 8);
    }

    private synchronized VideoEncoder2Configuration vec2(Encoder e) {
        VideoEncoder2Configuration c = new VideoEncoder2Configuration();
        Jx.set(c, "token", e.token);
        Jx.set(c, "name", e.token);
        Jx.set(c, "useCount", useCount(p -> e.token.equals(p.vec)));
        c.setEncoding("H264");
        c.setResolution(Jx.make(VideoResolution2.class, "width", e.width, "height", e.height));
        c.setRateControl(Jx.make(VideoRateControl2.class, "frameRateLimit", e.fps, "bitrateLimit", e.kbps));
        c.setQuality(e.quality);
        c.setGovLength(e.gov);
        c.setProfile(e.profile);
        return c;
    }

    private synchronized VideoEncoderConfiguration vec1(Encoder e) {
        VideoEncoderConfiguration c = new VideoEncoderConfiguration();
        Jx.set(c, "token", e.token);
        Jx.set(c, "name", e.token);
        Jx.set(c, "useCount", useCount(p -> e.token.equals(p.vec)));
        Jx.set(c, "encoding", VideoEncoding.H_264);
        Jx.set(c, "resolution", Jx.make(VideoResolution.class, "width", e.width, "height", e.height));
        Jx.set(c, "quality", e.quality);
        Jx.set(c, "rateControl", Jx.make(VideoRateControl.class, "frameRateLimit", (int) e.fps, "encodingInterval", 1,
                "bitrateLimit", e.kbps));
        Jx.set(c, "h264", Jx.make(H264Configuration.class, "govLength", e.gov, "h264Profile",
                "Main".equals(e.profile) ? H264Profile.MAIN : H264Profile.HIGH));
        return c;
    }

    private static VideoEncoder2ConfigurationOptions options2() {
        VideoEncoder2ConfigurationOptions o = new VideoEncoder2ConfigurationOptions();
        Jx.set(o, "encoding", "H264");
        Jx.set(o, "qualityRange", Jx.make(FloatRange.class, "min", 0f, "max", 100f));
        for (int[] r : RESOLUTIONS) {
            Jx.list(o, "resolutionsAvailable").add(Jx.make(VideoResolution2.class, "width", r[0], "height", r[1]));
        }
        Jx.set(o, "bitrateRange", Jx.make(IntRange.class, "min", MIN_KBPS, "max", MAX_KBPS));
        Jx.list(o, "govLengthRange").addAll(List.of(1, 250));
        Jx.list(o, "frameRatesSupported").add((float) Clips.FPS);
        Jx.list(o, "profilesSupported").add("Main");
        return o;
    }
}
