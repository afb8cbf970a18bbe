package com.meldavik.vms.vxpro.upgrade;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.List;
import java.util.Optional;

/**
 * The settings an installer leaves in installerConfig.json for the first start; every field may be
 * absent.
 */
public class InstallerConfig {

    private final String exportsPath;
    private final String exportsNasUser;
    private final String exportsNasPassword;
    private final Integer httpPort;
    private final Integer httpsPort;
    private final Integer rtspPort;
    private final List<String> volumes;

    public static final class Field {
        public static final String EXPORTS_PATH = "exportsPath";
        public static final String EXPORTS_NAS_USER = "exportsNasUser";
        public static final String EXPORTS_NAS_PASSWORD = "exportsNasPassword";
        public static final String HTTP_PORT = "httpPort";
        public static final String HTTPS_PORT = "httpsPort";
        public static final String RTSP_PORT = "rtspPort";
        public static final String VOLUMES = "volumes";
    }

    @JsonCreator
    public InstallerConfig(
            @JsonProperty(Field.EXPORTS_PATH) String exportsPath,
            @JsonProperty(Field.EXPORTS_NAS_USER) String exportsNasUser,
            @JsonProperty(Field.EXPORTS_NAS_PASSWORD) String exportsNasPassword,
            @JsonProperty(Field.HTTP_PORT) Integer httpPort,
            @JsonProperty(Field.HTTPS_PORT) Integer httpsPort,
            @JsonProperty(Field.RTSP_PORT) Integer rtspPort,
            @JsonProperty(Field.VOLUMES) List<String> volumes) {
        this.exportsPath = exportsPath;
        this.exportsNasUser = exportsNasUser;
        this.exportsNasPassword = exportsNasPassword;
        this.httpPort = httpPort;
        this.httpsPort = httpsPort;
        this.rtspPort = rtspPort;
        this.volumes = volumes;
    }

    public Optional<String> getExportsPath() {
        return Optional.ofNullable(exportsPath);
    }

    public Optional<String> getExportsNasUser() {
        return Optional.ofNullable(exportsNasUser);
    }

    public Optional<String> getExportsNasPassword() {
        return Optional.ofNullable(exportsNasPassword);
    }

    public Optional<Integer> getHttpPort() {
        return Optional.ofNullable(httpPort);
    }

    public Optional<Integer> getHttpsPort() {
        return Optional.ofNullable(httpsPort);
    }

    public Optional<Integer> getRtspPort() {
        return Optional.ofNullable(rtspPort);
    }

    /**
     * The recording volume paths, in the order given.
     */
    public Optional<List<String>> getVolumes() {
        return Optional.ofNullable(volumes);
    }

    /**
     * Logged when the file is read, so the NAS password is left out.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(InstallerConfig.class)
                .add(Field.EXPORTS_PATH, exportsPath)
                .add(Field.EXPORTS_NAS_USER, exportsNasUser)
                .add(Field.HTTP_PORT, httpPort)
                .add(Field.HTTPS_PORT, httpsPort)
                .add(Field.RTSP_PORT, rtspPort)
                .add(Field.VOLUMES, volumes)
                .omitNullValues()
                .toString();
    }
}
