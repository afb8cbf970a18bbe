/*
 * Immutable value holding the three HTTP settings. Jackson creates it through the annotated
 * constructor, and code creates it through Builder. The Field constants name the JSON properties
 * on both the constructor and the getters, so reading and writing use the same keys. The Builder
 * alone holds defaults. The constructor rejects nulls, so every instance carries all three values.
 */
package com.meldavik.vms.http;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

public class HttpConfiguration {

    // NOTE: Only add inner static fields below, default values are only allowed in the Builder
    public static final class Field {
        public static final String HTTPPORT  = "httpPort";
        public static final String HTTPSPORT = "httpsPort";
        public static final String ENABLEHTTPS = "enableHttps";
    }

    /*==========================================================================================================
     * Private fields:
     *==========================================================================================================*/

    private final Integer httpPort;
    private final Integer httpsPort;
    private final Boolean enableHttps;

    /**
     * Jackson binds each argument by its Field name, and a property missing from the input arrives
     * as null. checkNotNull then throws a NullPointerException whose message names the field, for
     * example "httpsPort (Integer) is a required field".
     */
    @JsonCreator
    public HttpConfiguration(
            @JsonProperty(HttpConfiguration.Field.HTTPPORT)  final Integer httpPort,
            @JsonProperty(HttpConfiguration.Field.HTTPSPORT) final Integer httpsPort,
            @JsonProperty(HttpConfiguration.Field.ENABLEHTTPS) final Boolean enableHttps
    ) {
        // checkNotNull returns its argument, so the check and the assignment happen in one step.
        this.httpPort = Preconditions.checkNotNull(httpPort,
            Field.HTTPPORT + " (Integer) is a required field");
        this.httpsPort = Preconditions.checkNotNull(httpsPort,
            Field.HTTPSPORT + " (Integer) is a required field");
        this.enableHttps = Preconditions.checkNotNull(enableHttps,
            Field.ENABLEHTTPS + " (Boolean) is a required field");
    }


    /*==========================================================================================================
     * Getter functions:
     *==========================================================================================================*/

    @JsonProperty(Field.HTTPPORT)
    public Integer getHttpPort() {
        return this.httpPort;
    }

    @JsonProperty(Field.HTTPSPORT)
    public Integer getHttpsPort() {
        return this.httpsPort;
    }

    /**
     * Returns the boxed Boolean. Callers that unbox it, as HttpConfigImpl does, rely on the
     * constructor's non-null check to avoid a NullPointerException.
     */
    @JsonProperty(Field.ENABLEHTTPS)
    public Boolean isEnableHttps() {
        return this.enableHttps;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof HttpConfiguration)) {
            return false;
        }

        final HttpConfiguration that = (HttpConfiguration) other;

        // All three fields take part. Objects.equal is null-tolerant, although the constructor
        // never lets a null in.
        return Objects.equal(this.httpPort, that.httpPort) && Objects.equal(this.httpsPort, that.httpsPort) && Objects.equal(this.enableHttps, that.enableHttps);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal instances get equal hash codes.
        return Objects.hashCode(this.httpPort, this.httpsPort, this.enableHttps);
    }

    @Override
    public String toString() {
        // omitNullValues would drop null fields, but since none can be null all three always
        // print, e.g. "HttpConfiguration{httpPort=9091, httpsPort=9443, enableHttps=true}".
        return MoreObjects.toStringHelper(HttpConfiguration.class)
                .add("httpPort", this.httpPort)
                .add("httpsPort", this.httpsPort)
                .add("enableHttps", this.enableHttps)
            .omitNullValues()
                .toString();
    }

    /**
     * Mutable builder whose field initializers are the defaults (9091, 9443, HTTPS on). Setters
     * return this for chaining and accept null, which build then rejects through the constructor.
     */
    public static class Builder  {

        /*==========================================================================================================
         * Private fields:
         *==========================================================================================================*/

        private Integer httpPort = 9091;
        private Integer httpsPort = 9443;
        private Boolean enableHttps = true;
        /*==========================================================================================================
         * Constructors:
         *==========================================================================================================*/

        public Builder() {
        }

        /**
         * Starts from an existing instance so a caller can change some fields and keep the rest.
         * For example, builder(conf).httpPort(8080).build() keeps conf's HTTPS port and flag.
         */
        public Builder(final HttpConfiguration original) {

            this.httpPort = original.getHttpPort();
            this.httpsPort = original.getHttpsPort();
            this.enableHttps = original.isEnableHttps();
        }


        /*==========================================================================================================
         * Builder methods:
         *==========================================================================================================*/

        public Builder httpPort(final Integer httpPort) {
            this.httpPort = httpPort;
            return this;
        }

        public Builder httpsPort(final Integer httpsPort) {
            this.httpsPort = httpsPort;
            return this;
        }

        public Builder enableHttps(final Boolean enableHttps) {
            this.enableHttps = enableHttps;
            return this;
        }


        /**
         * Creates a new instance on each call. A null set through a setter surfaces here as a
         * NullPointerException.
         */
        public HttpConfiguration build() {
            return new HttpConfiguration(
                this.httpPort,
                this.httpsPort,
                this.enableHttps
            );
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(final HttpConfiguration copy) {
        return new Builder(copy);
    }
}
