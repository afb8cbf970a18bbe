/*
 * Maps one row of the IPCameras table to a JPA entity, holding a camera's address, input number,
 * port, credentials and audio setting, and exposes each column to the database layer through the
 * Field enum's name, type, flags, getter and setter. Objects come from the constructor, which
 * requires every value, from the Builder, which defers those checks to build, or from JPA through
 * the protected empty constructor. Setters route each change through EntityBase's modified before
 * assigning, and merge reuses them, so field-level copies follow the same path as single edits.
 * The key is left out of shadow copies and merges but takes part in equality.
 */
package com.meldavik.vms.ds.migration.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.util.expressions.Operation;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;

/**
 * Hibernate loads lazily fetched instances of this entity up to 555 at a time.
 */
@Entity
@Table(name = "IPCameras")
@BatchSize(size = 555)
public class IPCamera extends EntityBase {
    /**
     * Each new key is drawn from IPCameras_CameraID_seq one value per insert, because
     * allocationSize is 1.
     */
    @Id
    @SequenceGenerator(name = "IPCameras_CameraID_seq", sequenceName = "IPCameras_CameraID_seq", allocationSize=1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "IPCameras_CameraID_seq")
    @Column(name = "CameraID")
    private Long pk;

    @Column(name = "IPAddress")
    private String ip;

    @Column(name = "InputNumber")
    private Integer channelNumber;

    @Column(name = "PortNumber")
    private Integer port;

    @Column(name = "UserName")
    private String username;

    @Column(name = "Password")
    private String password;

    @Column(name = "RecordAudio")
    private Integer recordAudio;


    /**
     * Every constant is non-optional and none is a join, matching the constructor, which rejects
     * null for all seven fields. The first argument is the property name, so IPADDRESS maps to ip
     * and INPUTNUMBER to channelNumber, not to the column names.
     */
    public enum Field implements DbField<IPCamera> {
        CAMERAID("pk", Long.class, false, false, (accessor) -> accessor.getPk(), (accessor, value) -> accessor.setPk((Long) value)),
        IPADDRESS("ip", String.class, false, false, (accessor) -> accessor.getIp(), (accessor, value) -> accessor.setIp((String) value)),
        INPUTNUMBER("channelNumber", Integer.class, false, false, (accessor) -> accessor.getChannelNumber(), (accessor, value) -> accessor.setChannelNumber((Integer) value)),
        PORTNUMBER("port", Integer.class, false, false, (accessor) -> accessor.getPort(), (accessor, value) -> accessor.setPort((Integer) value)),
        USERNAME("username", String.class, false, false, (accessor) -> accessor.getUsername(), (accessor, value) -> accessor.setUsername((String) value)),
        PASSWORD("password", String.class, false, false, (accessor) -> accessor.getPassword(), (accessor, value) -> accessor.setPassword((String) value)),
        RECORDAUDIO("recordAudio", Integer.class, false, false, (accessor) -> accessor.getRecordAudio(), (accessor, value) -> accessor.setRecordAudio((Integer) value));

        private final String name;
        private final Class<?> type;
        private final Function<IPCamera, Object> accessor;
        private final BiConsumer<IPCamera, Object> setter;

        private final boolean optional;
        private final boolean isJoin;

        private Field(String name, final Class<?> type, boolean optional, boolean isJoin,
                        final Function<IPCamera, Object> accessor, final BiConsumer<IPCamera, ?> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            // The wildcard setter type lets each lambda cast to its own value type; after this
            // unchecked cast any Object can be passed, and a value of the wrong type fails with
            // ClassCastException only when the lambda runs.
            this.setter = (BiConsumer<IPCamera, Object>) setter;
        }

        @Override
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
        public boolean isJoin() {
            return isJoin;
        }

        @Override
        public Class<IPCamera> getEntityClass() {
            return IPCamera.class;
        }

        @Override
        public Function<IPCamera, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<IPCamera, Object> getSetter() {
            return setter;
        }
    }

    /**
     * Meant for JPA and for shadow; it bypasses the null checks and leaves every field null until
     * filled.
     */
    protected IPCamera() {
    }

    /**
     * All seven arguments must be non-null; the first null found, checked in parameter order,
     * throws NullPointerException naming that field, e.g. a missing port gives "port (Integer) is
     * a required field".
     */
    public IPCamera(Long pk, String ip, Integer channelNumber, Integer port, String username, String password, Integer recordAudio) {
        Preconditions.checkNotNull(pk, "pk (Long) is a required field");
        this.pk = pk;

        Preconditions.checkNotNull(ip, "ip (String) is a required field");
        this.ip = ip;

        Preconditions.checkNotNull(channelNumber, "channelNumber (Integer) is a required field");
        this.channelNumber = channelNumber;

        Preconditions.checkNotNull(port, "port (Integer) is a required field");
        this.port = port;

        Preconditions.checkNotNull(username, "username (String) is a required field");
        this.username = username;

        Preconditions.checkNotNull(password, "password (String) is a required field");
        this.password = password;

        Preconditions.checkNotNull(recordAudio, "recordAudio (Integer) is a required field");
        this.recordAudio = recordAudio;
    }

    public Long getPk() {
        return pk;
    }

    public String getIp() {
        return ip;
    }

    public Integer getChannelNumber() {
        return channelNumber;
    }

    public Integer getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public Integer getRecordAudio() {
        return recordAudio;
    }

    /**
     * Every setter follows one pattern: report the old value, the new value and the Field constant
     * to modified, then assign and return this. No null check applies here, so a setter can store
     * a null that the constructor would refuse.
     */
    public IPCamera setPk(Long pk) {
        modified(this.pk, pk, Field.CAMERAID);
        this.pk = pk;
        return this;
    }

    public IPCamera setIp(String ip) {
        modified(this.ip, ip, Field.IPADDRESS);
        this.ip = ip;
        return this;
    }

    public IPCamera setChannelNumber(Integer channelNumber) {
        modified(this.channelNumber, channelNumber, Field.INPUTNUMBER);
        this.channelNumber = channelNumber;
        return this;
    }

    public IPCamera setPort(Integer port) {
        modified(this.port, port, Field.PORTNUMBER);
        this.port = port;
        return this;
    }

    public IPCamera setUsername(String username) {
        modified(this.username, username, Field.USERNAME);
        this.username = username;
        return this;
    }

    public IPCamera setPassword(String password) {
        modified(this.password, password, Field.PASSWORD);
        this.password = password;
        return this;
    }

    public IPCamera setRecordAudio(Integer recordAudio) {
        modified(this.recordAudio, recordAudio, Field.RECORDAUDIO);
        this.recordAudio = recordAudio;
        return this;
    }


    /**
     * Holds values unchecked until build, which calls the public constructor; building with only
     * some fields set fails with NullPointerException for the first missing one in parameter
     * order.
     */
    public static class Builder {
        private Long pk;
        private String ip;
        private Integer channelNumber;
        private Integer port;
        private String username;
        private String password;
        private Integer recordAudio;

        public Builder() {
        }

        /**
         * Copies all seven fields, so builder(copy) followed by changes and build yields an
         * altered copy that keeps the same pk unless pk is reset.
         */
        public Builder(IPCamera original) {
            this.pk = original.getPk();
            this.ip = original.getIp();
            this.channelNumber = original.getChannelNumber();
            this.port = original.getPort();
            this.username = original.getUsername();
            this.password = original.getPassword();
            this.recordAudio = original.getRecordAudio();
        }

        public Builder pk(Long pk) {
            this.pk = pk;
            return this;
        }

        public Builder ip(String ip) {
            this.ip = ip;
            return this;
        }

        public Builder channelNumber(Integer channelNumber) {
            this.channelNumber = channelNumber;
            return this;
        }

        public Builder port(Integer port) {
            this.port = port;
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

        public Builder recordAudio(Integer recordAudio) {
            this.recordAudio = recordAudio;
            return this;
        }

        public IPCamera build() {
            return new IPCamera(pk, ip, channelNumber, port, username, password, recordAudio);
        }
    }


    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof IPCamera)) {
            return false;
        }
        IPCamera that = (IPCamera) other;
        // Equality covers all seven fields, pk and password included, and hashCode hashes the same
        // seven, so the two stay consistent.
        return Objects.equal(this.pk, that.pk)
            && Objects.equal(this.ip, that.ip)
            && Objects.equal(this.channelNumber, that.channelNumber)
            && Objects.equal(this.port, that.port)
            && Objects.equal(this.username, that.username)
            && Objects.equal(this.password, that.password)
            && Objects.equal(this.recordAudio, that.recordAudio);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(pk, ip, channelNumber, port, username, password, recordAudio);
    }

    @Override
    public String toString() {
        // Lists every field except password; omitNullValues skips nulls, as with a shadow copy
        // whose pk is null.
        return MoreObjects.toStringHelper(IPCamera.class)
            .add("pk", pk)
            .add("ip", ip)
            .add("channelNumber", channelNumber)
            .add("port", port)
            .add("username", username)
            .add("recordAudio", recordAudio)
            .omitNullValues()
            .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(IPCamera copy) {
        return new Builder(copy);
    }

    /**
     * Returns a condition selecting the row whose CameraID equals this pk.
     */
    public Operation<IPCamera> identity() {
        return Field.CAMERAID.isEqualTo(pk);
    }

    @Override
    public IPCamera shadow() {
        // Copies every value except the key, which stays null, giving an IPCamera with the same
        // content but no identity.
        IPCamera shadow = new IPCamera();
        shadow.pk = null;
        shadow.ip = this.ip;
        shadow.channelNumber = this.channelNumber;
        shadow.port = this.port;
        shadow.username = this.username;
        shadow.password = this.password;
        shadow.recordAudio = this.recordAudio;
        return shadow;
    }

    @Override
    public IPCamera merge(EntityBase that) {
        // Rejects null or any other entity type with IllegalArgumentException before casting.
        Preconditions.checkArgument(that instanceof IPCamera);
        return merge((IPCamera) that);
    }

    public IPCamera merge(IPCamera that) {
        // Asks for every Field, but CAMERAID still has no effect because the field-set version
        // skips it.
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Each listed field is taken from that through its setter, so modified sees every change, and
     * unlisted fields keep their current values. For example, merging with
     * EnumSet.of(Field.USERNAME, Field.PASSWORD) replaces only the credentials; this is returned
     * for chaining.
     */
    public IPCamera merge(IPCamera that, Set<Field> fieldsToMerge) {
        if (fieldsToMerge.contains(Field.IPADDRESS)) {
            this.setIp(that.ip);
        }
        if (fieldsToMerge.contains(Field.INPUTNUMBER)) {
            this.setChannelNumber(that.channelNumber);
        }
        if (fieldsToMerge.contains(Field.PORTNUMBER)) {
            this.setPort(that.port);
        }
        if (fieldsToMerge.contains(Field.USERNAME)) {
            this.setUsername(that.username);
        }
        if (fieldsToMerge.contains(Field.PASSWORD)) {
            this.setPassword(that.password);
        }
        if (fieldsToMerge.contains(Field.RECORDAUDIO)) {
            this.setRecordAudio(that.recordAudio);
        }
        return this;
    }
}
