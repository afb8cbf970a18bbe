/*
 * Models a member resource as a value with final fields that Jackson builds through the annotated
 * constructor and writes back through the annotated getters, both keyed by the names in Field. The
 * constructor rejects a null for every field except password and rtspCapability, so Builder.build
 * fails the same way when a required value was never set. FieldEnum pairs each field name with its
 * type, getter and read/write mode, and Patch carries exactly the fields that mode marks writable.
 * Patch also tracks which keys were supplied, so an explicit null differs from an absent one.
 * Builder and Patch.Builder both have copy constructors that unwrap Optional or OptionallySet
 * values back into nullable fields.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.LinksDeserializer;
import com.meldavik.vms.serenity.OptionallySet;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.util.network.Host;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * A Member resource represents a remote SWS to where a stream can be copied.
 */
public class Member extends SerenityResource {

    //////////////
    // Members //
    //////////////

    /**
     * Maximum bandwidth in megabits a member can utilize for streaming. Only valid for members believed to be online
     * (in ONLINE state).
     */
    private final Integer bandwidth;
    /**
     * network address of member
     */
    private final Host host;
    /**
     * system-wide identifier for a member
     */
    private final String id;
    /**
     * member name
     */
    private final String name;
    /**
     * SWS password
     */
    private final String password;
    /**
     * SWS port number
     */
    private final Integer port;
    /**
     * Not checked in the constructor, so it may be null; getRtspCapability wraps it in an Optional
     * instead of exposing the null.
     */
    private final RtspCapabilityEnum rtspCapability;
    /**
     * Required, so the constructor throws if it is null. FieldEnum marks it read-only and Patch
     * has no setter for it.
     */
    private final MemberStateEnum state;
    /**
     * SWS username
     */
    private final String username;

    /**
     * Jackson calls this with the JSON properties named in the annotations; the
     * underscore-prefixed ones go to SerenityResource, and links are read through
     * LinksDeserializer rather than as a plain map.
     */
    @JsonCreator
    public Member(
        @JsonProperty("_type") ResourceTypeEnum resourceType,
        @JsonProperty("_last_modified") DateTime lastModified,
        @JsonProperty("_system_id") String systemId,
        @JsonProperty("_links")
        @JsonDeserialize(using = LinksDeserializer.class) ImmutableMap<SerenityRelationEnum, URI> links,
        @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
        @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
        @JsonProperty("_trash") Boolean trash,
        @JsonProperty(Field.BANDWIDTH) Integer bandwidth,
        @JsonProperty(Field.HOST) Host host,
        @JsonProperty(Field.ID) String id,
        @JsonProperty(Field.NAME) String name,
        @JsonProperty(Field.PASSWORD) String password,
        @JsonProperty(Field.PORT) Integer port,
        @JsonProperty(Field.RTSP_CAPABILITY) RtspCapabilityEnum rtspCapability,
        @JsonProperty(Field.STATE) MemberStateEnum state,
        @JsonProperty(Field.USERNAME) String username
    ) {
        // Java requires the superclass constructor to run first, so the resource metadata is in
        // place before any field check below can throw.
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        // Each checkNotNull throws a NullPointerException carrying its message; when Jackson is
        // the caller, a JSON body missing bandwidth fails deserialization here instead of
        // producing a partial member.
        Preconditions.checkNotNull(bandwidth, "bandwidth (Integer) is a required field");
        this.bandwidth = bandwidth;
        Preconditions.checkNotNull(host, "host (Host) is a required field");
        this.host = host;
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;
        Preconditions.checkNotNull(name, "name (String) is a required field");
        this.name = name;
        // The password is write-only (FieldEnum.PASSWORD is W): a member read back carries none.
        this.password = password;
        Preconditions.checkNotNull(port, "port (Integer) is a required field");
        this.port = port;
        // Left unchecked like password, so a member without a known capability can still be built.
        this.rtspCapability = rtspCapability;
        Preconditions.checkNotNull(state, "state (MemberStateEnum) is a required field");
        this.state = state;
        Preconditions.checkNotNull(username, "username (String) is a required field");
        this.username = username;
    }

    @JsonProperty(Field.BANDWIDTH)
    public Integer getBandwidth() {
        return this.bandwidth;
    }

    @JsonProperty(Field.HOST)
    public Host getHost() {
        return this.host;
    }

    @JsonProperty(Field.ID)
    public String getId() {
        return this.id;
    }

    @JsonProperty(Field.NAME)
    public String getName() {
        return this.name;
    }

    @JsonProperty(Field.PASSWORD)
    public String getPassword() {
        return this.password;
    }

    @JsonProperty(Field.PORT)
    public Integer getPort() {
        return this.port;
    }

    /**
     * An absent capability comes back as Optional.empty, and NON_EMPTY asks Jackson to leave the
     * property out instead of writing an empty value.
     */
    @JsonProperty(Field.RTSP_CAPABILITY)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<RtspCapabilityEnum> getRtspCapability() {
        return Optional.ofNullable(rtspCapability);
    }

    @JsonProperty(Field.STATE)
    public MemberStateEnum getState() {
        return this.state;
    }

    @JsonProperty(Field.USERNAME)
    public String getUsername() {
        return this.username;
    }

    /**
     * Mutable staging area for a Member: setters return this for chaining, and build passes
     * everything to the Member constructor, so the required-field checks only run at build time.
     */
    public static class Builder {

        /**
         * Defaults to MEMBER, so a plain builder yields a member-typed resource without anyone
         * calling the protected resourceType setter.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.MEMBER;

        /**
         * lastModified, systemId and trash may stay null; this class passes them on to the
         * superclass unchecked.
         */
        private DateTime lastModified;

        private String systemId;

        /**
         * The three maps start empty and are changed only through the add, remove and clear
         * methods below, so build never receives a null map from the builder.
         */
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();

        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();

        private Map<String, SerenityResource> limits = new HashMap<>();

        private Boolean trash;

        /**
         * Maximum bandwidth in megabits a member can utilize for streaming.
         * Only valid for members believed to be online (in ONLINE state).
         */
        private Integer bandwidth;

        /**
         * network address of member
         */
        private Host host;

        /**
         * system-wide identifier for a member
         */
        private String id;

        /**
         * member name
         */
        private String name;

        /**
         * SWS password
         */
        private String password;

        /**
         * SWS port number
         */
        private Integer port;

        private RtspCapabilityEnum rtspCapability;

        private MemberStateEnum state;

        /**
         * SWS username
         */
        private String username;

        public Builder() {
        }

        /**
         * Copies every value of an existing member so it can be altered and rebuilt; Optional
         * getters are unwrapped with orElse(null), turning an absent value into the null the
         * constructor accepts.
         */
        public Builder(Member original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            // The original's entries are merged into this builder's own HashMaps instead of
            // keeping the original's maps, so edits here do not reach the copied member's maps.
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.bandwidth = original.getBandwidth();
            this.host = original.getHost();
            this.id = original.getId();
            this.name = original.getName();
            this.password = original.getPassword();
            this.port = original.getPort();
            this.rtspCapability = original.getRtspCapability().orElse(null);
            this.state = original.getState();
            this.username = original.getUsername();
        }

        /**
         * Protected, so only subclasses and same-package code can change the type away from
         * MEMBER.
         */
        protected Builder resourceType(ResourceTypeEnum resourceType) {
            this.resourceType = resourceType;
            return this;
        }

        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public Builder systemId(String systemId) {
            this.systemId = systemId;
            return this;
        }

        /**
         * Putting a relation that is already present replaces its URI, since the HashMap keeps one
         * entry per key.
         */
        public Builder addLinks(SerenityRelationEnum k, URI v) {
            this.links.put(k, v);
            return this;
        }

        public Builder addLinks(Map<SerenityRelationEnum, URI> links) {
            this.links.putAll(links);
            return this;
        }

        public Builder removeLinks(SerenityRelationEnum links) {
            this.links.remove(links);
            return this;
        }

        public Builder clearLinks() {
            this.links.clear();
            return this;
        }

        public Builder addEmbedded(SerenityRelationEnum k, SerenityResource v) {
            this.embedded.put(k, v);
            return this;
        }

        public Builder addEmbedded(Map<SerenityRelationEnum, SerenityResource> embedded) {
            this.embedded.putAll(embedded);
            return this;
        }

        public Builder removeEmbedded(SerenityRelationEnum embedded) {
            this.embedded.remove(embedded);
            return this;
        }

        public Builder clearEmbedded() {
            this.embedded.clear();
            return this;
        }

        public Builder addLimits(String k, SerenityResource v) {
            this.limits.put(k, v);
            return this;
        }

        public Builder addLimits(Map<String, SerenityResource> limits) {
            this.limits.putAll(limits);
            return this;
        }

        public Builder removeLimits(String limits) {
            this.limits.remove(limits);
            return this;
        }

        public Builder clearLimits() {
            this.limits.clear();
            return this;
        }

        public Builder trash(Boolean trash) {
            this.trash = trash;
            return this;
        }

        public Builder bandwidth(Integer bandwidth) {
            this.bandwidth = bandwidth;
            return this;
        }

        public Builder host(Host host) {
            this.host = host;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        public Builder port(Integer port) {
            this.port = port;
            return this;
        }

        public Builder rtspCapability(RtspCapabilityEnum rtspCapability) {
            this.rtspCapability = rtspCapability;
            return this;
        }

        public Builder state(MemberStateEnum state) {
            this.state = state;
            return this;
        }

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        /**
         * Replaces every link with those in the collection, keyed by each link's relation; when
         * two links share a relation, the later one in iteration order wins. A null collection
         * throws before anything is cleared.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> {
                URI uri = this.links.put(link.getRel(), link.getHref());
            });
            return this;
        }

        /**
         * Links and limits are copied into ImmutableMap, so later changes to this builder's maps
         * do not reach the member, and ImmutableMap.copyOf throws on a null key or value. Any
         * required field still null makes the constructor throw.
         */
        public Member build() {
            return new Member(
                    resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded, ImmutableMap
                    .copyOf(limits), trash, bandwidth, host, id, name, password, port, rtspCapability, state, username
            );
        }
    }

    /**
     * Compares the superclass state first, then all nine member fields including password, so two
     * otherwise identical members with different passwords are not equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof Member)) {
            return false;
        }

        Member that = (Member)other;

        return
            super.equals(that) &&

                Objects.equal(this.bandwidth, that.bandwidth) &&
                Objects.equal(this.host, that.host) &&
                Objects.equal(this.id, that.id) &&
                Objects.equal(this.name, that.name) &&
                Objects.equal(this.password, that.password) &&
                Objects.equal(this.port, that.port) &&
                Objects.equal(this.rtspCapability, that.rtspCapability) &&
                Objects.equal(this.state, that.state) &&
                Objects.equal(this.username, that.username);
    }

    /**
     * Hashes the same fields equals compares, starting from the superclass hash, so equal members
     * always hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(
            super.hashCode(),

            this.bandwidth,
            this.host,
            this.id,
            this.name,
            this.password,
            this.port,
            this.rtspCapability,
            this.state,
            this.username
        );
    }

    /**
     * Labels use the Field names except rtspCapability, which uses the Java name. omitNullValues
     * drops null entries such as an absent password or capability, and the superclass text comes
     * last under super.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(Member.class)

            .add(Field.BANDWIDTH, this.bandwidth)
            .add(Field.HOST, this.host)
            .add(Field.ID, this.id)
            .add(Field.NAME, this.name)
            .add(Field.PASSWORD, this.password)
            .add(Field.PORT, this.port)
            .add("rtspCapability", this.rtspCapability)
            .add(Field.STATE, this.state)
            .add(Field.USERNAME, this.username)

            .add("super", super.toString())
            .omitNullValues()
            .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Starts a builder pre-filled from copy, which is how a changed member is derived from an
     * existing one.
     */
    public static Builder builder(Member copy) {
        return new Builder(copy);
    }

    /**
     * JSON property names shared by the Jackson annotations, the toString labels, FieldEnum and
     * the Patch keys; renaming a constant changes the wire name in all of them at once.
     */
    public static final class Field {

        /** Maximum bandwidth in megabits a member can utilize for streaming. Only valid for members believed to be online (in ONLINE state).
         *  @see Member#getBandwidth
         **/
        public static final String BANDWIDTH = "bandwidth";

        /** network address of member
         *  @see Member#getHost
         **/
        public static final String HOST = "host";

        /** system-wide identifier for a member
         *  @see Member#getId
         **/
        public static final String ID = "id";

        /** member name
         *  @see Member#getName
         **/
        public static final String NAME = "name";

        /** SWS password
         *  @see Member#getPassword
         **/
        public static final String PASSWORD = "password";

        /** SWS port number
         *  @see Member#getPort
         **/
        public static final String PORT = "port";

        /** 
         *  @see Member#getRtspCapability
         **/
        public static final String RTSP_CAPABILITY = "rtsp_capability";

        /** 
         *  @see Member#getState
         **/
        public static final String STATE = "state";

        /** SWS username
         *  @see Member#getUsername
         **/
        public static final String USERNAME = "username";
    }

    /**
     * Describes each field at runtime by its JSON name, Java type, a getter reference and its
     * mode: read-only (R), write-only (W) or both (RW). Patch has setters for exactly the RW and W
     * entries.
     */
    public static enum FieldEnum implements SerenityField<Member> {

        /** Maximum bandwidth in megabits a member can utilize for streaming. Only valid for members believed to be online (in ONLINE state).
         *  @see Member#getBandwidth
         **/
        BANDWIDTH(Field.BANDWIDTH, Integer.class, Member::getBandwidth, ReadWriteEnum.RW),

        /** network address of member
         *  @see Member#getHost
         **/
        HOST(Field.HOST, Host.class, Member::getHost, ReadWriteEnum.RW),

        /** system-wide identifier for a member
         *  @see Member#getId
         **/
        ID(Field.ID, String.class, Member::getId, ReadWriteEnum.R),

        /** member name
         *  @see Member#getName
         **/
        NAME(Field.NAME, String.class, Member::getName, ReadWriteEnum.R),

        /** SWS password
         *  @see Member#getPassword
         **/
        PASSWORD(Field.PASSWORD, String.class, Member::getPassword, ReadWriteEnum.W),

        /** SWS port number
         *  @see Member#getPort
         **/
        PORT(Field.PORT, Integer.class, Member::getPort, ReadWriteEnum.RW),

        /** 
         *  @see Member#getRtspCapability
         **/
        RTSP_CAPABILITY(Field.RTSP_CAPABILITY, RtspCapabilityEnum.class, Member::getRtspCapability, ReadWriteEnum.RW),

        /** 
         *  @see Member#getState
         **/
        STATE(Field.STATE, MemberStateEnum.class, Member::getState, ReadWriteEnum.R),

        /** SWS username
         *  @see Member#getUsername
         **/
        USERNAME(Field.USERNAME, String.class, Member::getUsername, ReadWriteEnum.RW),

        ;

        private String name;

        /**
         * Declared value type; for RTSP_CAPABILITY it is RtspCapabilityEnum, while its accessor
         * returns the Optional from getRtspCapability.
         */
        @SuppressWarnings("rawtypes")
        private Class<?> type;

        /**
         * Getter reference that is applied to a Member to read this field's current value without
         * naming the getter.
         */
        @SuppressWarnings("rawtypes")
        private Function<Member, Object> accessor;

        /**
         * ID, NAME and STATE are R, PASSWORD is W, and the other five fields are RW.
         */
        private ReadWriteEnum rw;

        private FieldEnum(
            String name,
            Class<?> type,
            Function<Member, Object> accessor,
            ReadWriteEnum rw
        ) {
           this.name = name;
           this.type = type;
           this.accessor = accessor;
           this.rw = rw;
        }

        public String getName() {
           return this.name;
        }

        public Class<?> getType() {
           return this.type;
        }

    	@Override
        public Function<Member, Object> getAccessor() {
    		return this.accessor;
    	}

        @Override
        public ReadWriteEnum getReadWrite() {
           return this.rw;
        }
    }

    /**
     * Partial update holding the writable fields together with a key set, kept by SerenityPatch,
     * that records which fields were supplied. A field counts as set when its key is present,
     * whatever its value, so setting null is a real change and differs from leaving the field out.
     */
    public static class Patch extends SerenityPatch {

        private Integer bandwidth;
        private Host host;
        private String password;
        private Integer port;
        private RtspCapabilityEnum rtspCapability;
        private String username;

        /**
         * Jackson's entry point: the patch starts with an empty key set, then each JSON property
         * present calls its setter, which records the key. A property given as null is still
         * recorded.
         */
        @JsonCreator
        protected Patch() {
            super(new HashSet<>());
        }

        /**
         * Used by Patch.Builder; keys and values are taken as given, so a value whose key is
         * missing is reported as unset by the getters.
         */
        public Patch(
            Set<String> patchKeys,
            Integer bandwidth,
            Host host,
            String password,
            Integer port,
            RtspCapabilityEnum rtspCapability,
            String username
        ) {
            super(patchKeys);
            this.bandwidth = bandwidth;
            this.host = host;
            this.password = password;
            this.port = port;
            this.rtspCapability = rtspCapability;
            this.username = username;
        }

        @JsonProperty(Field.BANDWIDTH)
        public Patch setBandwidth(Integer bandwidth) {
            // Recording the key is what makes bandwidth count as set, even when the value stored
            // next is null.
            addKey(Field.BANDWIDTH);
            this.bandwidth = bandwidth;
            return this;
        }

        @JsonProperty(Field.HOST)
        public Patch setHost(Host host) {
            addKey(Field.HOST);
            this.host = host;
            return this;
        }

        @JsonProperty(Field.PASSWORD)
        public Patch setPassword(String password) {
            addKey(Field.PASSWORD);
            this.password = password;
            return this;
        }

        @JsonProperty(Field.PORT)
        public Patch setPort(Integer port) {
            addKey(Field.PORT);
            this.port = port;
            return this;
        }

        @JsonProperty(Field.RTSP_CAPABILITY)
        public Patch setRtspCapability(RtspCapabilityEnum rtspCapability) {
            addKey(Field.RTSP_CAPABILITY);
            this.rtspCapability = rtspCapability;
            return this;
        }

        @JsonProperty(Field.USERNAME)
        public Patch setUsername(String username) {
            addKey(Field.USERNAME);
            this.username = username;
            return this;
        }

        /**
         * @see Member#getBandwidth
         * @see Patch#setBandwidth
         */
        public boolean isBandwidthSet() {
            return isSet(Field.BANDWIDTH);
        }

        /**
         * Pairs the stored value with whether its key was set, so callers can tell an explicit
         * null from a field never supplied; the other getters below work the same way.
         */
        public OptionallySet<Integer> getBandwidth() {
            return OptionallySet.of(bandwidth, isSet(Field.BANDWIDTH));
        }

        /**
         * @see Member#getHost
         * @see Patch#setHost
         */
        public boolean isHostSet() {
            return isSet(Field.HOST);
        }

        public OptionallySet<Host> getHost() {
            return OptionallySet.of(host, isSet(Field.HOST));
        }

        /**
         * @see Member#getPassword
         * @see Patch#setPassword
         */
        public boolean isPasswordSet() {
            return isSet(Field.PASSWORD);
        }

        public OptionallySet<String> getPassword() {
            return OptionallySet.of(password, isSet(Field.PASSWORD));
        }

        /**
         * @see Member#getPort
         * @see Patch#setPort
         */
        public boolean isPortSet() {
            return isSet(Field.PORT);
        }

        public OptionallySet<Integer> getPort() {
            return OptionallySet.of(port, isSet(Field.PORT));
        }

        /**
         * @see Member#getRtspCapability
         * @see Patch#setRtspCapability
         */
        public boolean isRtspCapabilitySet() {
            return isSet(Field.RTSP_CAPABILITY);
        }

        public OptionallySet<RtspCapabilityEnum> getRtspCapability() {
            return OptionallySet.of(rtspCapability, isSet(Field.RTSP_CAPABILITY));
        }

        /**
         * @see Member#getUsername
         * @see Patch#setUsername
         */
        public boolean isUsernameSet() {
            return isSet(Field.USERNAME);
        }

        public OptionallySet<String> getUsername() {
            return OptionallySet.of(username, isSet(Field.USERNAME));
        }

        /**
         * Builds a Patch with the same key tracking: each value setter also records its key, while
         * the PatchKeys methods edit the key set directly.
         */
        public static class Builder {

            /**
             * Tracks fields that are set in the underlying instance, regardless of value.
             * Can be used to explicitly set null values.
             */
            private Set<String> patchKeys = new HashSet<>();

            private Integer bandwidth;
            private Host host;
            private String password;
            private Integer port;
            private RtspCapabilityEnum rtspCapability;
            private String username;

            public Builder() {
            }

            /**
             * Copies keys and values from an existing patch; each OptionallySet is unwrapped with
             * orElse(null), and the copied keys keep which fields count as set.
             */
            public Builder(Patch original) {
                addPatchKeys(original.getPatchKeys());
                this.bandwidth = original.getBandwidth().orElse(null);
                this.host = original.getHost().orElse(null);
                this.password = original.getPassword().orElse(null);
                this.port = original.getPort().orElse(null);
                this.rtspCapability = original.getRtspCapability().orElse(null);
                this.username = original.getUsername().orElse(null);
            }

            /**
             * Adding a key without a value marks that field as set to whatever the builder holds,
             * which is null by default.
             */
            public Builder addPatchKeys(String patchKeys) {
                this.patchKeys.add(patchKeys);
                return this;
            }

            public Builder addPatchKeys(Collection<String> patchKeys) {
                this.patchKeys.addAll(patchKeys);
                return this;
            }

            /**
             * Removing a key leaves the stored value in place, but the built patch then reports
             * that field as unset.
             */
            public Builder removePatchKeys(String patchKeys) {
                this.patchKeys.remove(patchKeys);
                return this;
            }

            public Builder clearPatchKeys() {
                this.patchKeys.clear();
                return this;
            }

            public Builder bandwidth(Integer bandwidth) {
                addPatchKeys(Field.BANDWIDTH);
                this.bandwidth = bandwidth;
                return this;
            }

            public Builder host(Host host) {
                addPatchKeys(Field.HOST);
                this.host = host;
                return this;
            }

            public Builder password(String password) {
                addPatchKeys(Field.PASSWORD);
                this.password = password;
                return this;
            }

            public Builder port(Integer port) {
                addPatchKeys(Field.PORT);
                this.port = port;
                return this;
            }

            public Builder rtspCapability(RtspCapabilityEnum rtspCapability) {
                addPatchKeys(Field.RTSP_CAPABILITY);
                this.rtspCapability = rtspCapability;
                return this;
            }

            public Builder username(String username) {
                addPatchKeys(Field.USERNAME);
                this.username = username;
                return this;
            }

            /**
             * Hands the builder's key set to the constructor together with the current values.
             */
            public Patch build() {
                return new Patch(
                    this.patchKeys,
                    this.bandwidth,
                    this.host,
                    this.password,
                    this.port,
                    this.rtspCapability,
                    this.username
                );
            }
        }

        /**
         * Compares the superclass state first, then the six patch values.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }

            if (!(other instanceof Patch)) {
                return false;
            }

            Patch that = (Patch)other;

            return

                super.equals(that) &&

                    Objects.equal(this.bandwidth, that.bandwidth) &&
                    Objects.equal(this.host, that.host) &&
                    Objects.equal(this.password, that.password) &&
                    Objects.equal(this.port, that.port) &&
                    Objects.equal(this.rtspCapability, that.rtspCapability) &&
                    Objects.equal(this.username, that.username);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(
                super.hashCode(),

                this.bandwidth,
                this.host,
                this.password,
                this.port,
                this.rtspCapability,
                this.username
            );
        }

        /**
         * omitNullValues drops unset and explicitly null values alike, so this text cannot show an
         * explicit null.
         */
        @Override
        public String toString() {
            return MoreObjects.toStringHelper(Patch.class)

                .add(Field.BANDWIDTH, this.bandwidth)
                .add(Field.HOST, this.host)
                .add(Field.PASSWORD, this.password)
                .add(Field.PORT, this.port)
                .add("rtspCapability", this.rtspCapability)
                .add(Field.USERNAME, this.username)

                .add("super", super.toString())
                .omitNullValues()
                .toString();
        }

        public static Builder builder() {
            return new Builder();
        }

        public static Builder builder(Patch copy) {
            return new Builder(copy);
        }

        /**
         * Same limits as a new member, with INVALID_VALUE on the field: a host of 1 to 1024 characters,
         * a password and username of at most 1024, and a port from 1 to 65535.
         */
        public void validate() {
            // Host is measured by the length of its toString text, so a 1025-character rendering
            // fails with INVALID_VALUE on host. A null host is passed to checkLength as null.
            SerenityPreconditions.checkLength(host != null ? host.toString() : null, 1, 1024, Field.HOST, SerenityPreconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE, Field.HOST));
            SerenityPreconditions.checkLength(password, 0, 1024, Field.PASSWORD, SerenityPreconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE, Field.PASSWORD));
            // The bounds are longs; a port of 0 or 65536 falls outside 1 to 65535 and gets
            // INVALID_VALUE on port. Bandwidth and rtspCapability are not checked.
            SerenityPreconditions.checkValueInRange(port, 1L, 65535L, Field.PORT, SerenityPreconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE, Field.PORT));
            SerenityPreconditions.checkLength(username, 0, 1024, Field.USERNAME, SerenityPreconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE, Field.USERNAME));
        }

        @Override
        protected void serializeHelper(BiConsumer<String, Object> out) {
            // All six name and value pairs are passed to out, nulls included, whether or not their
            // keys are set.
            out.accept(Field.BANDWIDTH, this.bandwidth);
            out.accept(Field.HOST, this.host);
            out.accept(Field.PASSWORD, this.password);
            out.accept(Field.PORT, this.port);
            out.accept(Field.RTSP_CAPABILITY, this.rtspCapability);
            out.accept(Field.USERNAME, this.username);
        }

        /**
         * Catches JSON properties with no matching setter: the key is recorded as set but the
         * value is discarded, so an unknown field appears among the patch keys with no data.
         */
        @JsonAnySetter
        protected void setUnknown(String key, Object value) {
            addKey(key);
        }
    }

}
