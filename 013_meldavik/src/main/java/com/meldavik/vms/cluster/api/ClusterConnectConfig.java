/*
 * Holds the cluster id, password and member hosts used to connect to a cluster, and maps them to
 * and from JSON under the keys in Field. Jackson builds instances through the annotated
 * constructor, which rejects null for all three values, and serializes them through the annotated
 * getters. Builder offers chained setters with non-null starting values and a copy constructor.
 * equals and hashCode cover all three fields, while toString leaves out the password.
 */
package com.meldavik.vms.cluster.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.util.network.Host;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ClusterConnectConfig {
    private final String clusterId;
    private final String clusterPassword;
    /**
     * A Set, so hosts that Host.equals treats as equal collapse into one entry.
     */
    private final Set<Host> clusterMembers;

    /**
     * The literal property names here equal the Field constants used on the getters, so a
     * serialized config reads back into the same fields; changing one without the other breaks
     * that round trip.
     */
    @JsonCreator
    public ClusterConnectConfig(
          @JsonProperty("cluster_id") String clusterId,
          @JsonProperty("cluster_password") String clusterPassword,
          @JsonProperty("cluster_members") Set<Host> clusterMembers) {
        Preconditions.checkNotNull(clusterId, "clusterId (String) is a required field");
        this.clusterId = clusterId;
        Preconditions.checkNotNull(clusterPassword, "clusterPassword (String) is a required field");
        this.clusterPassword = clusterPassword;
        Preconditions.checkNotNull(clusterMembers, "clusterMembers (Set<Host>) is a required field");
        this.clusterMembers = clusterMembers;
    }

    @JsonProperty(Field.CLUSTER_ID)
    public String getClusterId() { return clusterId; }

    @JsonProperty(Field.CLUSTER_PASSWORD)
    public String getClusterPassword() { return clusterPassword; }

    @JsonProperty(Field.CLUSTER_MEMBERS)
    public Set<Host> getClusterMembers() { return Collections.unmodifiableSet(clusterMembers); }

    public static class Builder {
        /**
         * Starting values are non-null so build() passes the constructor's null checks even when
         * no setter is called.
         */
        private String clusterId = "";
        private String clusterPassword = "gIMvkwSCh1EV8Va0IZZveKf9BjhkHIJynjfOt90LFMR=";
        private Set<Host> clusterMembers = new HashSet<>();

        public Builder() {
        }

        /**
         * Adds the original's members into this builder's own set, so edits made through this
         * builder leave the original untouched.
         */
        public Builder(ClusterConnectConfig original) {
            this.clusterId = original.getClusterId();
            this.clusterPassword = original.getClusterPassword();
            addClusterMembers(original.getClusterMembers());
        }

        public Builder clusterId(String clusterId) {
            this.clusterId = clusterId;
            return this;
        }

        public Builder clusterPassword(String clusterPassword) {
            this.clusterPassword = clusterPassword;
            return this;
        }

        public Builder addClusterMembers(Host clusterMembers) {
            this.clusterMembers.add(clusterMembers);
            return this;
        }

        public Builder addClusterMembers(Collection<Host> clusterMembers) {
            this.clusterMembers.addAll(clusterMembers);
            return this;
        }

        public Builder removeClusterMembers(Host clusterMembers) {
            this.clusterMembers.remove(clusterMembers);
            return this;
        }

        public Builder clearClusterMembers() {
            this.clusterMembers.clear();
            return this;
        }

        /**
         * Copies the members into a new HashSet, so later changes to this builder do not reach a
         * config it already built.
         */
        public ClusterConnectConfig build() {
            return new ClusterConnectConfig(
                    this.clusterId,
                    this.clusterPassword,
                    new HashSet<>(this.clusterMembers));
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ClusterConnectConfig)) {
            return false;
        }
        final ClusterConnectConfig that = (ClusterConnectConfig) other;
        // Compares the password as well as the id and members; member sets compare by contents
        // regardless of insertion order.
        return Objects.equal(this.clusterId, that.clusterId)
            && Objects.equal(this.clusterPassword, that.clusterPassword)
            && Objects.equal(this.clusterMembers, that.clusterMembers);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(clusterId, clusterPassword, clusterMembers);
    }

    @Override
    public String toString() {
        // Leaves out clusterPassword.
        return MoreObjects.toStringHelper(ClusterConnectConfig.class)
            .add("clusterId", clusterId)
            .add("clusterMembers", clusterMembers)
            .omitNullValues()
            .toString();
    }

    public static Builder builder() { return new Builder(); }

    public static Builder builder(ClusterConnectConfig copy) { return new Builder(copy); }

    /**
     * JSON key names shared by the getter annotations; they must stay equal to the constructor's
     * literal property names.
     */
    public static final class Field {
        public static final String CLUSTER_ID = "cluster_id";
        public static final String CLUSTER_PASSWORD = "cluster_password";
        public static final String CLUSTER_MEMBERS = "cluster_members";
    }
}
