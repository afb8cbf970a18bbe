/*
 * Holds a certificate and a private key as strings; both are written through setters before freeze
 * and read through getters after it, and both the setters and freeze require each value.
 */
package com.meldavik.vms.common.internalApi.datamodel;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

public class InternalExportSignatureKeyV1 extends InternalResource {

    @JsonProperty("certificate")
    private String certificate;

    @JsonProperty("private_key")
    private String privateKey;

    public InternalExportSignatureKeyV1() {
    }

    /**
     * Freezes immediately without the null checks, so a key read from incomplete JSON can carry
     * null fields.
     */
    @JsonCreator
    InternalExportSignatureKeyV1(@JsonProperty("certificate") String certificate,
                                 @JsonProperty("private_key") String privateKey) {
        this.privateKey = privateKey;
        this.certificate = certificate;
        frozen = true;
    }

    @Override
    public void freeze() {
        // Either missing value throws NullPointerException and leaves the object unfrozen.
        Preconditions.checkNotNull(certificate);
        Preconditions.checkNotNull(privateKey);
        frozen = true;
    }

    public String getCertificate() {
        Preconditions.checkState(frozen);
        return certificate;
    }

    public void setCertificate(String certificate) {
        Preconditions.checkState(!frozen);
        Preconditions.checkNotNull(certificate);
        this.certificate = certificate;
    }

    public String getPrivateKey() {
        Preconditions.checkState(frozen);
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        Preconditions.checkState(!frozen);
        Preconditions.checkNotNull(privateKey);
        this.privateKey = privateKey;
    }
}
