/*
 * Maps one row of the volume table to a JPA entity with a sequence key, required path,
 * availability, bandwidth and free-space columns, optional credential columns and an eager
 * reference to its VolumeGroupInfo. The public constructor and Builder require the non-optional
 * values and reject null ones, while the setters assign directly without checks or modified()
 * calls. The Field enum exposes each property's name, type, optional flag and getter to generic
 * DbField code. equals, hashCode and toString work only on the columns and never follow the group
 * reference.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.util.expressions.Operation;

import java.util.Optional;
import java.util.function.Function;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.joda.time.DateTime;

@Entity
@Table(name = "volume")
public class VolumeInfo extends EntityWithId {

    /**
     * Eleven constants, each with a getter reference only; unlike VolumeGroupInfo.Field there is
     * no setter or join flag here.
     */
    public static enum Field implements DbField<VolumeInfo> {
        /**
         * For the optional properties the accessor yields the getter's Optional, not the bare
         * value.
         */
        VOLUME_ID("volumeId", Long.class, true, VolumeInfo::getVolumeId),
        ID("id", String.class, false, VolumeInfo::getId),
        PATH("path", String.class, false, VolumeInfo::getPath),
        AVAILABLE("available", Boolean.class, false, VolumeInfo::isAvailable),
        RESERVE_BANDWIDTH("reserveBandwidth", Boolean.class, false, VolumeInfo::isReserveBandwidth),
        FREE_SPACE("freeSpace", Double.class, false, VolumeInfo::getFreeSpace),
        VOLUMEGROUP("volumeGroup", VolumeGroupInfo.class, true, VolumeInfo::getVolumeGroup),
        USERNAME("username", String.class, true, VolumeInfo::getUsername),
        PASSWORD("password", String.class, true, VolumeInfo::getPassword),
        DOMAIN("domain", String.class, true, VolumeInfo::getDomain),
        LAST_MODIFIED("lastModified", DateTime.class, false, VolumeInfo::getLastModified);

        private final String name;
        private final Class<?> type;
        private final Function<VolumeInfo,Object> accessor;
        private final boolean optional;

        /**
         * The getter parameter is stored as the accessor returned by getAccessor().
         */
        private Field(String name, Class<?> type, boolean optional, Function<VolumeInfo, Object> getter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.accessor = getter;
        }

        public String getName() {
            return name;
        }

        @Override
        public Class<?> getType() {
            return type;
        }

        @Override
        public boolean isOptional() {
            return optional;
        }

        @Override
        public Class<VolumeInfo> getEntityClass() {
            return VolumeInfo.class;
        }

        public Function<VolumeInfo, Object> getAccessor() {
            return accessor;
        }
    }

    /**
     * Sequence-generated key, fetched one value per insert because allocationSize is 1; null until
     * the volume is stored.
     */
    @Id
    @SequenceGenerator(name = "volume_volume_id_seq", sequenceName = "volume_volume_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "volume_volume_id_seq")
    @Column(name = "volume_id")
    private Long volumeId;

    private String id;

    private String path;

    private Boolean available;

    /**
     * Mapped to reserve_bandwidth; required by the constructor, and the Builder defaults it to
     * false.
     */
    @Column(name = "reserve_bandwidth")
    private Boolean reserveBandwidth;

    @Column(name = "free_space")
    private Double freeSpace;

    /**
     * Eager, so loading a volume loads its group, whose own eager mappings then load all of that
     * group's volumes and devices. It uses the same volume_group_id column that
     * VolumeGroupInfo.volumes joins on.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "volume_group_id")
    private VolumeGroupInfo volumeGroup;

    /**
     * username, password and domain are the optional columns: null is allowed and the getters wrap
     * them in Optional.
     */
    private String username;

    private String password;

    private String domain;

    @Column(name = "last_modified")
    @Convert(converter = DateTimeConverter.class)
    private DateTime lastModified;

    /**
     * Used by the persistence provider; every field starts null.
     */
    protected VolumeInfo() {
    }

    /**
     * checkNotNull returns its argument, so each required value is checked and assigned in one
     * step. volumeGroup and the three credential fields may be null, and lastModified is checked
     * last, so any earlier missing value is reported first.
     */
    public VolumeInfo(Long volumeId, String id, String path, Boolean available, Boolean reserveBandwidth, Double freeSpace, VolumeGroupInfo volumeGroup, String username, String password, String domain, DateTime lastModified) {
        this.volumeId = volumeId;
        this.id = Preconditions.checkNotNull(id, "id (String) is a required field");
        this.path = Preconditions.checkNotNull(path, "path (String) is a required field");
        this.available = Preconditions.checkNotNull(available, "available (Boolean) is a required field");
        this.reserveBandwidth = Preconditions.checkNotNull(reserveBandwidth, "reserveBandwidth (Boolean) is a required field");
        this.freeSpace = Preconditions.checkNotNull(freeSpace, "freeSpace (Double) is a required field");
        this.volumeGroup = volumeGroup;
        this.username = username;
        this.password = password;
        this.domain = domain;
        this.lastModified = Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
    }

    public Optional<Long> getVolumeId() {
        return Optional.ofNullable(volumeId);
    }

    public String getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public Boolean isAvailable() {
        return available;
    }

    public Boolean isReserveBandwidth() {
        return reserveBandwidth;
    }

    public Double getFreeSpace() {
        return freeSpace;
    }

    /**
     * Empty when the volume belongs to no group.
     */
    public Optional<VolumeGroupInfo> getVolumeGroup() {
        return Optional.ofNullable(volumeGroup);
    }

    public Optional<String> getUsername() {
        return Optional.ofNullable(username);
    }

    public Optional<String> getPassword() {
        return Optional.ofNullable(password);
    }

    public Optional<String> getDomain() {
        return Optional.ofNullable(domain);
    }

    public DateTime getLastModified() {
        return lastModified;
    }

    /**
     * The setters below neither check for null nor report changes, so they can leave a required
     * field null, which the constructor would reject.
     */
    public VolumeInfo setVolumeId(Long volumeId) {
        this.volumeId = volumeId;
        return this;
    }
    public VolumeInfo setId(String id) {
        this.id = id;
        return this;
    }
    public VolumeInfo setPath(String path) {
        this.path = path;
        return this;
    }
    public VolumeInfo setAvailable(Boolean available) {
        this.available = available;
        return this;
    }
    public VolumeInfo setReserveBandwidth(Boolean reserveBandwidth) {
        this.reserveBandwidth = reserveBandwidth;
        return this;
    }
    public VolumeInfo setFreeSpace(Double freeSpace) {
        this.freeSpace = freeSpace;
        return this;
    }
    public VolumeInfo setVolumeGroup(VolumeGroupInfo volumeGroup) {
        this.volumeGroup = volumeGroup;
        return this;
    }
    public VolumeInfo setUsername(String username) {
        this.username = username;
        return this;
    }
    public VolumeInfo setPassword(String password) {
        this.password = password;
        return this;
    }
    public VolumeInfo setDomain(String domain) {
        this.domain = domain;
        return this;
    }
    public VolumeInfo setLastModified(DateTime lastModified) {
        this.lastModified = lastModified;
        return this;
    }

    /**
     * Defaults cover available, reserveBandwidth, freeSpace and lastModified; id and path have
     * none, so build() fails until both are set.
     */
    public static class Builder {

        private Long volumeId;
        private String id;
        private String path;
        private Boolean available = false;
        private Boolean reserveBandwidth = false;
        private Double freeSpace = 0.0;
        private VolumeGroupInfo volumeGroup;
        private String username;
        private String password;
        private String domain;
        /**
         * Taken when the Builder is created, not when build() runs.
         */
        private DateTime lastModified = DateTime.now();

        public Builder() {
        }

        /**
         * Copies through the getters, unwrapping each Optional back to a nullable value; the group
         * is the same referenced object.
         */
        public Builder(VolumeInfo original) {
            this.volumeId = original.getVolumeId().orElse(null);
            this.id = original.getId();
            this.path = original.getPath();
            this.available = original.isAvailable();
            this.reserveBandwidth = original.isReserveBandwidth();
            this.freeSpace = original.getFreeSpace();
            this.volumeGroup = original.getVolumeGroup().orElse(null);
            this.username = original.getUsername().orElse(null);
            this.password = original.getPassword().orElse(null);
            this.domain = original.getDomain().orElse(null);
            this.lastModified = original.getLastModified();
        }

        public Builder volumeId(Long volumeId) {
            this.volumeId = volumeId;
            return this;
        }
        public Builder id(String id) {
            this.id = id;
            return this;
        }
        public Builder path(String path) {
            this.path = path;
            return this;
        }
        public Builder available(Boolean available) {
            this.available = available;
            return this;
        }
        public Builder reserveBandwidth(Boolean reserveBandwidth) {
            this.reserveBandwidth = reserveBandwidth;
            return this;
        }
        public Builder freeSpace(Double freeSpace) {
            this.freeSpace = freeSpace;
            return this;
        }
        public Builder volumeGroup(VolumeGroupInfo volumeGroup) {
            this.volumeGroup = volumeGroup;
            return this;
        }
        public Builder username(String username) {
            this.username = username;
            return this;
        }
        public Builder password(String password) {
            this.password = password;
            return this;
        }
        public Builder domain(String domain) {
            this.domain = domain;
            return this;
        }
        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        /**
         * Example: builder().id("v1").build() throws NullPointerException naming path, because
         * path is checked right after id.
         */
        public VolumeInfo build() {
            return new VolumeInfo(volumeId, id, path, available, reserveBandwidth, freeSpace, volumeGroup, username, password, domain, lastModified);
        }
    }

    /**
     * All columns, password included, take part; the group reference is left out, so comparing two
     * volumes never touches their groups.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof VolumeInfo)) {
            return false;
        }
        VolumeInfo that = (VolumeInfo) other;
        // freeSpace is compared with Double.equals, so NaN equals NaN while 0.0 and -0.0 differ.
        return Objects.equal(this.volumeId, that.volumeId) &&
               Objects.equal(this.id, that.id) &&
               Objects.equal(this.path, that.path) &&
               Objects.equal(this.available, that.available) &&
               Objects.equal(this.reserveBandwidth, that.reserveBandwidth) &&
               Objects.equal(this.freeSpace, that.freeSpace) &&
               Objects.equal(this.username, that.username) &&
               Objects.equal(this.password, that.password) &&
               Objects.equal(this.domain, that.domain) &&
               Objects.equal(this.lastModified, that.lastModified);
    }

    @Override
    public int hashCode() {
        // Hashes the same ten fields that equals compares.
        return Objects.hashCode(volumeId, id, path, available, reserveBandwidth, freeSpace, username, password, domain, lastModified);
    }

    @Override
    public String toString() {
        // Leaves out the group, and with omitNullValues any unset optional column or missing key
        // is not printed.
        return MoreObjects.toStringHelper(VolumeInfo.class)
                .add("volumeId", volumeId)
                .add("id", id)
                .add("path", path)
                .add("available", available)
                .add("reserveBandwidth", reserveBandwidth)
                .add("freeSpace", freeSpace)
                .add("username", username)
                // never expose the stored password in text output
                .add("password", password == null ? null : "****")
                .add("domain", domain)
                .add("lastModified", lastModified)
                .omitNullValues().toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(VolumeInfo copy) {
        return new Builder(copy);
    }

    @Override
    public Operation<VolumeInfo> identity() {
        // Matches rows by the numeric key, not by the String id.
        return Field.VOLUME_ID.isEqualTo(volumeId);
    }
}
