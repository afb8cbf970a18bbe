/*
 * Maps one row of the member table to a JPA entity and gives it typed access, change tracking and
 * copying. Each setter passes the old value, the new value and its Field constant to the inherited
 * modified hook before assigning. The links mutators pass only LINKS, because they edit the map in
 * place and have no old value to give. The Field enum pairs each persisted property with its
 * getter and setter, so generic code can read and write properties by constant. Builder supplies
 * defaults and builds through the public constructor, which rejects null for every property except
 * memberId, rtspCapabilityEnum and httpStatusCode. shadow(), merge() and identity() implement the
 * EntityBase overrides used for copying, field-wise updating and building an id-based Operation.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.FlatMapConverter;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.MemberStateEnum;
import com.meldavik.vms.serenity.types.RtspCapabilityEnum;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.network.Host;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;
import org.joda.time.DateTime;

@Entity
@Table(name = "member")
@BatchSize(size=555)
public class MemberInfo extends EntityBase {
	/**
	 * The key comes from member_member_id_seq, and allocationSize 1 makes each insert take exactly
	 * one sequence value. The field stays null until an id is set, which is why getMemberId
	 * returns Optional.
	 */
	@Id
	@SequenceGenerator(name = "member_member_id_seq", sequenceName = "member_member_id_seq", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "member_member_id_seq")
	@Column(name = "member_id")
	private Long memberId;
	@Column(name = "bandwidth")
	private Integer bandwidthInKbps;
	@Column(name = "host")
	private Host hostName;
	private Integer port;
	@Column(name = "rtsp_capability")
	@Convert(converter = Converters.RtspCapabilityEnumConverter.class)
	private RtspCapabilityEnum rtspCapabilityEnum;
	@Column(name = "state")
	@Convert(converter = Converters.MemberStateEnumConverter.class)
	private MemberStateEnum memberStateEnum;
	@Column(name = "username")
	private String username;
	/**
	 * Mapped by field name like port; toString leaves it out.
	 */
	private String password;
    /**
     * This is the only join, and SYSTEM is the one Field constant flagged isJoin. It loads eagerly
     * with the member and is left out of equals, hashCode, toString, shadow() and merge().
     */
    @BatchSize(size = 555)
    @JoinColumn(name = "system_id")
	@OneToOne(fetch=FetchType.EAGER)
	private SystemInfo system;
	/**
	 * Stored as one column through FlatMapConverter. The entity keeps whatever map object it was
	 * given and edits that object in place through the add, remove and clear methods.
	 */
	@Column(name = "links")
	@Convert(converter = FlatMapConverter.class)
	private Map<String, String> links;
	@Column(name = "last_modified")
	@Convert(converter = DateTimeConverter.class)
	private DateTime lastModified;
	@Column(name = "device_type")
	@Convert(converter = Converters.DeviceTypeEnumConverter.class)
	private DeviceTypeEnum deviceTypeEnum;
	@Column(name = "serenity_version")
	private String serenityVersion;
	@Column(name = "http_status_code")
	private Integer httpStatusCode;
	@Column(name = "error_code")
	private String errorCode;
	@Column(name = "error_field")
	private String errorField;
	@Column(name = "error_message")
	private String errorMessage;
	@Column(name = "delete_in_progress")
	private Boolean deleteInProgress;
	
	/**
	 * Each constant carries the Java property name, its type, whether it may be absent, whether it
	 * is a join, and a getter and setter pair. Generic code can therefore read or write a property
	 * through DbField by constant alone.
	 */
	public enum Field implements DbField<MemberInfo>
	{
		/**
		 * The three constants flagged optional are exactly the ones whose getters return Optional.
		 * Their accessors therefore yield an Optional wrapper, while their setters take the bare
		 * value.
		 */
		MEMBER_ID("memberId", Long.class, true, false, MemberInfo::getMemberId, MemberInfo::setMemberId),
		BANDWIDTH("bandwidthInKbps", Integer.class, false, false, MemberInfo::getBandwidthInKbps, MemberInfo::setBandwidthInKbps),
		HOST("hostName", Host.class, false, false, MemberInfo::getHostName, MemberInfo::setHostName),
		PORT("port", Integer.class, false, false, MemberInfo::getPort, MemberInfo::setPort),
		RTSP_CAPABILITY("rtspCapabilityEnum", RtspCapabilityEnum.class, true, false, MemberInfo::getRtspCapabilityEnum, MemberInfo::setRtspCapabilityEnum),
		STATE("memberStateEnum", MemberStateEnum.class, false, false, MemberInfo::getMemberStateEnum, MemberInfo::setMemberStateEnum),
		USERNAME("username", String.class, false, false, MemberInfo::getUsername, MemberInfo::setUsername),
		PASSWORD("password", String.class, false, false, MemberInfo::getPassword, MemberInfo::setPassword),
		/**
		 * The only constant with isJoin true.
		 */
		SYSTEM("system", SystemInfo.class, false, true, MemberInfo::getSystem, MemberInfo::setSystem),
		/**
		 * LINKS passes no setter, so getSetter() returns null for it. Its content changes only
		 * through setLinks or the add, remove and clear methods.
		 */
		LINKS("links", Map.class, false, false, MemberInfo::getLinks, null),
		LAST_MODIFIED("lastModified", DateTime.class, false, false, MemberInfo::getLastModified, MemberInfo::setLastModified),
		DEVICE_TYPE("deviceTypeEnum", DeviceTypeEnum.class, false, false, MemberInfo::getDeviceTypeEnum, MemberInfo::setDeviceTypeEnum),
		SERENITY_VERSION("serenityVersion", String.class, false, false, MemberInfo::getSerenityVersion, MemberInfo::setSerenityVersion),
		HTTP_STATUS_CODE("httpStatusCode", Integer.class, true, false, MemberInfo::getHttpStatusCode, MemberInfo::setHttpStatusCode),
		ERROR_CODE("errorCode", String.class, false, false, MemberInfo::getErrorCode, MemberInfo::setErrorCode),
		ERROR_FIELD("errorField", String.class, false, false, MemberInfo::getErrorField, MemberInfo::setErrorField),
		ERROR_MESSAGE("errorMessage", String.class, false, false, MemberInfo::getErrorMessage, MemberInfo::setErrorMessage),
		DELETE_IN_PROGRESS("deleteInProgress", Boolean.class, false, false, MemberInfo::isDeleteInProgress, MemberInfo::setDeleteInProgress);

	    /**
	     * Holds the property name in this class, not the column name: BANDWIDTH holds
	     * bandwidthInKbps although its column is bandwidth.
	     */
	    private final String name;
	    private final Class<?> type;
	    private final Function<MemberInfo, Object> accessor;
	    private final BiConsumer<MemberInfo, Object> setter;
	    private final boolean optional;
	    private final boolean isJoin;

	    /**
	     * V lets each constant pass a typed setter reference such as setPort(Integer). The
	     * unchecked cast widens it to Object, so passing a value of the wrong type fails with
	     * ClassCastException only when the setter runs.
	     */
	    @SuppressWarnings("unchecked")
		<V> Field(String name, Class<?> type, boolean optional, boolean isJoin, Function<MemberInfo, Object> accessor, BiConsumer<MemberInfo, V> setter)
	    {
	        this.name = name;
	        this.type = type;
	        this.optional = optional;
	        this.isJoin = isJoin;
	        this.accessor = accessor;
	        this.setter = (BiConsumer<MemberInfo, Object>)setter;
	    }

	    public String getName() {
	        return name;
	    }

	    public Class<?> getType() {
	        return type;
	    }

	    public boolean isOptional() {
	        return optional;
	    }

	    public boolean isJoin() {
	        return isJoin;
	    }

	    public Class<MemberInfo> getEntityClass() {
	        return MemberInfo.class;
	    }

	    public Function<MemberInfo, Object> getAccessor() {
	        return accessor;
	    }

	    public BiConsumer<MemberInfo, Object> getSetter() {
	        return setter;
	    }
	}

	/**
	 * Used by JPA and by shadow(); every field starts null here, links included.
	 */
	protected MemberInfo(){
		
	}
	/**
	 * Checks the arguments against null in parameter order and throws NullPointerException naming
	 * the first null one. memberId, rtspCapabilityEnum and httpStatusCode may be null. The links
	 * map is stored as given, not copied.
	 */
	public MemberInfo(Long memberId,Integer bandwidthInKbps,Host hostName,Integer port,RtspCapabilityEnum rtspCapabilityEnum,MemberStateEnum memberStateEnum,String username,String password,SystemInfo system,Map<String,String> links,DateTime lastModified,DeviceTypeEnum deviceTypeEnum,String serenityVersion,Integer httpStatusCode,String errorCode,String errorField,String errorMessage,Boolean deleteInProgress)
	{
		this.memberId = memberId;
		Preconditions.checkNotNull(bandwidthInKbps, "bandwidthInKbps (Integer) is a required field");
		this.bandwidthInKbps = bandwidthInKbps;
		Preconditions.checkNotNull(hostName, "hostName (Host) is a required field");
		this.hostName = hostName;
		Preconditions.checkNotNull(port, "port (Integer) is a required field");
		this.port = port;
		this.rtspCapabilityEnum = rtspCapabilityEnum;
		Preconditions.checkNotNull(memberStateEnum, "memberStateEnum (MemberStateEnum) is a required field");
		this.memberStateEnum = memberStateEnum;
		Preconditions.checkNotNull(username, "username (String) is a required field");
		this.username = username;
		Preconditions.checkNotNull(password, "password (String) is a required field");
		this.password = password;
		Preconditions.checkNotNull(system, "system (SystemInfo) is a required field");
		this.system = system;
		Preconditions.checkNotNull(links, "links (Map<String, String>) is a required field");
		this.links = links;
		Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
		this.lastModified = lastModified;
		Preconditions.checkNotNull(deviceTypeEnum, "deviceTypeEnum (DeviceTypeEnum) is a required field");
		this.deviceTypeEnum = deviceTypeEnum;
		Preconditions.checkNotNull(serenityVersion, "serenityVersion (String) is a required field");
		this.serenityVersion = serenityVersion;
		this.httpStatusCode = httpStatusCode;
		Preconditions.checkNotNull(errorCode, "errorCode (String) is a required field");
		this.errorCode = errorCode;
		Preconditions.checkNotNull(errorField, "errorField (String) is a required field");
		this.errorField = errorField;
		Preconditions.checkNotNull(errorMessage, "errorMessage (String) is a required field");
		this.errorMessage = errorMessage;
		Preconditions.checkNotNull(deleteInProgress, "deleteInProgress (Boolean) is a required field");
		this.deleteInProgress = deleteInProgress;
	}
	
	/**
	 * Empty while no id is set, as for Builder output built without memberId(...).
	 */
	public Optional<Long> getMemberId()
	{
		return Optional.ofNullable(this.memberId);
	}
	
	public Integer getBandwidthInKbps()
	{
		return bandwidthInKbps;
	}
	
	public Host getHostName()
	{
		return hostName;
	}
	
	public Integer getPort()
	{
		return port;
	}
	
	public Optional<RtspCapabilityEnum> getRtspCapabilityEnum()
	{
		return Optional.ofNullable(this.rtspCapabilityEnum);
	}
	
	public MemberStateEnum getMemberStateEnum()
	{
		return memberStateEnum;
	}
	
	public String getUsername()
	{
		return username;
	}
	
	public String getPassword()
	{
		return password;
	}
	
	public SystemInfo getSystem()
	{
		return system;
	}
	
	/**
	 * Returns a read-only view over the live map. Later edits through addLinks or clearLinks show
	 * through it, but callers cannot change the map through the view.
	 */
	public Map<String, String> getLinks()
	{
		return Collections.unmodifiableMap(links);
	}
	
	public DateTime getLastModified()
	{
		return lastModified;
	}
	
	public DeviceTypeEnum getDeviceTypeEnum()
	{
		return deviceTypeEnum;
	}
	
	public String getSerenityVersion()
	{
		return serenityVersion;
	}
	
	public Optional<Integer> getHttpStatusCode()
	{
		return Optional.ofNullable(this.httpStatusCode);
	}
	
	public String getErrorCode()
	{
		return errorCode;
	}
	
	public String getErrorField()
	{
		return errorField;
	}
	
	public String getErrorMessage()
	{
		return errorMessage;
	}
	
	public Boolean isDeleteInProgress()
	{
		return deleteInProgress;
	}
	
	
	/**
	 * Like every setter below, calls modified before assigning so the hook still sees the previous
	 * value, then returns this for chaining. No setter checks for null, unlike the public
	 * constructor.
	 */
	public MemberInfo setMemberId(Long memberId)
	{
		modified(this.memberId, memberId, Field.MEMBER_ID);
		this.memberId = memberId;
		return this;
	}
	
	public MemberInfo setBandwidthInKbps(Integer bandwidthInKbps)
	{
		modified(this.bandwidthInKbps, bandwidthInKbps, Field.BANDWIDTH);
		this.bandwidthInKbps = bandwidthInKbps;
		return this;
	}
	
	public MemberInfo setHostName(Host hostName)
	{
		modified(this.hostName, hostName, Field.HOST);
		this.hostName = hostName;
		return this;
	}
	
	public MemberInfo setPort(Integer port)
	{
		modified(this.port, port, Field.PORT);
		this.port = port;
		return this;
	}
	
	public MemberInfo setRtspCapabilityEnum(RtspCapabilityEnum rtspCapabilityEnum)
	{
		modified(this.rtspCapabilityEnum, rtspCapabilityEnum, Field.RTSP_CAPABILITY);
		this.rtspCapabilityEnum = rtspCapabilityEnum;
		return this;
	}
	
	public MemberInfo setMemberStateEnum(MemberStateEnum memberStateEnum)
	{
		modified(this.memberStateEnum, memberStateEnum, Field.STATE);
		this.memberStateEnum = memberStateEnum;
		return this;
	}
	
	public MemberInfo setUsername(String username)
	{
		modified(this.username, username, Field.USERNAME);
		this.username = username;
		return this;
	}
	
	public MemberInfo setPassword(String password)
	{
		modified(this.password, password, Field.PASSWORD);
		this.password = password;
		return this;
	}
	
	public MemberInfo setSystem(SystemInfo system)
	{
		modified(this.system, system, Field.SYSTEM);
		this.system = system;
		return this;
	}
	
	/**
	 * Mutates the current map in place, so there is no old value to report and only the field goes
	 * to modified. If this map came from a Builder, that Builder sees the new entry as well.
	 */
	public MemberInfo addLinks(String k, String v)
	{
		modified(Field.LINKS);
		this.links.put(k, v);
		return this;
	}

	public MemberInfo addLinks(Map<String, String> links)
	{
		modified(Field.LINKS);
		this.links.putAll(links);
		return this;
	}

	public MemberInfo removeLinks(String links)
	{
		modified(Field.LINKS);
		this.links.remove(links);
		return this;
	}

	public MemberInfo clearLinks()
	{
		modified(Field.LINKS);
		this.links.clear();
		return this;
	}

	/**
	 * Replaces the map reference itself, so the caller's map becomes the entity's and later edits
	 * on either side are shared.
	 */
	public MemberInfo setLinks(Map<String, String> links)
	{
		modified(this.links, links, Field.LINKS);
		this.links = links;
		return this;
	}
	
	/**
	 * Overrides the EntityBase setter but goes through modified the same way as the other setters.
	 */
	@Override
	public MemberInfo setLastModified(DateTime lastModified) {
		modified(this.lastModified, lastModified, Field.LAST_MODIFIED);
		this.lastModified = lastModified;
		return this;
	}
	
	public MemberInfo setDeviceTypeEnum(DeviceTypeEnum deviceTypeEnum)
	{
		modified(this.deviceTypeEnum, deviceTypeEnum, Field.DEVICE_TYPE);
		this.deviceTypeEnum = deviceTypeEnum;
		return this;
	}
	
	public MemberInfo setSerenityVersion(String serenityVersion)
	{
		modified(this.serenityVersion, serenityVersion, Field.SERENITY_VERSION);
		this.serenityVersion = serenityVersion;
		return this;
	}
	
	public MemberInfo setHttpStatusCode(Integer httpStatusCode)
	{
		modified(this.httpStatusCode, httpStatusCode, Field.HTTP_STATUS_CODE);
		this.httpStatusCode = httpStatusCode;
		return this;
	}
	
	public MemberInfo setErrorCode(String errorCode)
	{
		modified(this.errorCode, errorCode, Field.ERROR_CODE);
		this.errorCode = errorCode;
		return this;
	}
	
	public MemberInfo setErrorField(String errorField)
	{
		modified(this.errorField, errorField, Field.ERROR_FIELD);
		this.errorField = errorField;
		return this;
	}
	
	public MemberInfo setErrorMessage(String errorMessage)
	{
		modified(this.errorMessage, errorMessage, Field.ERROR_MESSAGE);
		this.errorMessage = errorMessage;
		return this;
	}
	
	public MemberInfo setDeleteInProgress(Boolean deleteInProgress)
	{
		modified(this.deleteInProgress, deleteInProgress, Field.DELETE_IN_PROGRESS);
		this.deleteInProgress = deleteInProgress;
		return this;
	}
	

	
	
	/**
	 * Collects values and passes them to the public constructor. hostName, port, username,
	 * password and system have no default, so build() throws NullPointerException unless each of
	 * them is set.
	 */
	public static class Builder
	{
		private Long memberId;
		/**
		 * The defaults are bandwidth 100000, state and device type UNKNOWN, version "unknown",
		 * empty error strings and deleteInProgress false; each of these passes the constructor's
		 * null checks.
		 */
		private Integer bandwidthInKbps = 100000;
		private Host hostName;
		private Integer port;
		private RtspCapabilityEnum rtspCapabilityEnum;
		private MemberStateEnum memberStateEnum = MemberStateEnum.UNKNOWN;
		private String username;
		private String password;
		private SystemInfo system;
		private Map<String, String> links = new HashMap<String, String>();
		/**
		 * Taken when the Builder is created, not when build() runs, so a Builder kept for a while
		 * stamps that earlier time.
		 */
		private DateTime lastModified = DateTime.now();
		private DeviceTypeEnum deviceTypeEnum = DeviceTypeEnum.UNKNOWN;
		private String serenityVersion = "unknown";
		private Integer httpStatusCode;
		private String errorCode ="";
		private String errorField ="";
		private String errorMessage ="";
		private Boolean deleteInProgress = false;

		public Builder()
		{
		}

		/**
		 * Copies every property from an existing entity, turning empty Optionals back into null.
		 * Links are copied entry by entry into this Builder's own HashMap, so the new entity does
		 * not share the original's map.
		 */
		public Builder(MemberInfo original)
		{
			this.memberId = original.getMemberId().orElse(null);
			this.bandwidthInKbps = original.getBandwidthInKbps();
			this.hostName = original.getHostName();
			this.port = original.getPort();
			this.rtspCapabilityEnum = original.getRtspCapabilityEnum().orElse(null);
			this.memberStateEnum = original.getMemberStateEnum();
			this.username = original.getUsername();
			this.password = original.getPassword();
			this.system = original.getSystem();
			this.addLinks(original.getLinks());
			this.lastModified = original.getLastModified();
			this.deviceTypeEnum = original.getDeviceTypeEnum();
			this.serenityVersion = original.getSerenityVersion();
			this.httpStatusCode = original.getHttpStatusCode().orElse(null);
			this.errorCode = original.getErrorCode();
			this.errorField = original.getErrorField();
			this.errorMessage = original.getErrorMessage();
			this.deleteInProgress = original.isDeleteInProgress();
		}
		
		public Builder memberId(Long memberId)
		{
			this.memberId = memberId;
			return this;
		}

		public Builder bandwidthInKbps(Integer bandwidthInKbps)
		{
			this.bandwidthInKbps = bandwidthInKbps;
			return this;
		}

		public Builder hostName(Host hostName)
		{
			this.hostName = hostName;
			return this;
		}

		public Builder port(Integer port)
		{
			this.port = port;
			return this;
		}

		public Builder rtspCapabilityEnum(RtspCapabilityEnum rtspCapabilityEnum)
		{
			this.rtspCapabilityEnum = rtspCapabilityEnum;
			return this;
		}

		public Builder memberStateEnum(MemberStateEnum memberStateEnum)
		{
			this.memberStateEnum = memberStateEnum;
			return this;
		}

		public Builder username(String username)
		{
			this.username = username;
			return this;
		}

		public Builder password(String password)
		{
			this.password = password;
			return this;
		}

		public Builder system(SystemInfo system)
		{
			this.system = system;
			return this;
		}

		public Builder addLinks(String k, String v)
		{
			this.links.put(k, v);
			return this;
		}

		/**
		 * Keys already present take the new value; a null map makes HashMap.putAll throw
		 * NullPointerException.
		 */
		public Builder addLinks(Map<String, String> links)
		{
			this.links.putAll(links);
			return this;
		}

		public Builder removeLinks(String links)
		{
			this.links.remove(links);
			return this;
		}

		public Builder clearLinks()
		{
			this.links.clear();
			return this;
		}

		public Builder lastModified(DateTime lastModified)
		{
			this.lastModified = lastModified;
			return this;
		}

		public Builder deviceTypeEnum(DeviceTypeEnum deviceTypeEnum)
		{
			this.deviceTypeEnum = deviceTypeEnum;
			return this;
		}

		public Builder serenityVersion(String serenityVersion)
		{
			this.serenityVersion = serenityVersion;
			return this;
		}

		public Builder httpStatusCode(Integer httpStatusCode)
		{
			this.httpStatusCode = httpStatusCode;
			return this;
		}

		public Builder errorCode(String errorCode)
		{
			this.errorCode = errorCode;
			return this;
		}

		public Builder errorField(String errorField)
		{
			this.errorField = errorField;
			return this;
		}

		public Builder errorMessage(String errorMessage)
		{
			this.errorMessage = errorMessage;
			return this;
		}

		public Builder deleteInProgress(Boolean deleteInProgress)
		{
			this.deleteInProgress = deleteInProgress;
			return this;
		}

		/**
		 * Hands this Builder's own links map to the constructor, which keeps it. Calling build()
		 * twice therefore gives two entities sharing one map, and later link edits on the Builder
		 * reach both.
		 */
		public MemberInfo build() {
			return new MemberInfo(
			memberId,bandwidthInKbps,hostName,port,rtspCapabilityEnum,memberStateEnum,username,password,system,links,lastModified,deviceTypeEnum,serenityVersion,httpStatusCode,errorCode,errorField,errorMessage,deleteInProgress);
		}
	}

	/**
	 * Compares every property except system. The instanceof test lets a subclass instance equal a
	 * MemberInfo. memberId takes part, so an entity with a null id and a copy holding an id never
	 * compare equal.
	 */
	@Override
	public boolean equals(Object other)
	{
		if (this == other)
		{
			return true;
		}
		if (!(other instanceof MemberInfo))
		{
			return false;
		}
		MemberInfo that = (MemberInfo) other;
        return
		Objects.equal(this.memberId, that.memberId) &&			
		Objects.equal(this.bandwidthInKbps, that.bandwidthInKbps) &&
		Objects.equal(this.hostName, that.hostName) &&
		Objects.equal(this.port, that.port) &&
		Objects.equal(this.rtspCapabilityEnum, that.rtspCapabilityEnum) &&
		Objects.equal(this.memberStateEnum, that.memberStateEnum) &&
		Objects.equal(this.username, that.username) &&
		Objects.equal(this.password, that.password) &&
		Objects.equal(this.links, that.links) &&			
		Objects.equal(this.lastModified, that.lastModified) &&
		Objects.equal(this.deviceTypeEnum, that.deviceTypeEnum) &&
		Objects.equal(this.serenityVersion, that.serenityVersion) &&
		Objects.equal(this.httpStatusCode, that.httpStatusCode) &&
		Objects.equal(this.errorCode, that.errorCode) &&
		Objects.equal(this.errorField, that.errorField) &&
		Objects.equal(this.errorMessage, that.errorMessage) &&
		Objects.equal(this.deleteInProgress, that.deleteInProgress);
    }

	/**
	 * Hashes the same seventeen properties that equals compares, leaving out system, so equal
	 * instances hash alike.
	 */
	@Override
	public int hashCode()
	{
		return Objects.hashCode(memberId,bandwidthInKbps,hostName,port,rtspCapabilityEnum,memberStateEnum,username,password,links,lastModified,deviceTypeEnum,serenityVersion,httpStatusCode,errorCode,errorField,errorMessage,deleteInProgress);
    }

	/**
	 * Leaves out password and system, and omitNullValues drops any null property, such as an unset
	 * memberId or httpStatusCode.
	 */
	@Override
	public String toString()
	{
		return MoreObjects.toStringHelper(MemberInfo.class)
		.add("memberId", memberId) 			
		.add("bandwidthInKbps", bandwidthInKbps) 
		.add("hostName", hostName)
		.add("port", port)
		.add("rtspCapabilityEnum", rtspCapabilityEnum)
		.add("memberStateEnum", memberStateEnum)
		.add("username", username)
		.add("links", links) 			
		.add("lastModified", lastModified)
		.add("deviceTypeEnum", deviceTypeEnum)
		.add("serenityVersion", serenityVersion)
		.add("httpStatusCode", httpStatusCode)
		.add("errorCode", errorCode)
		.add("errorField", errorField)
		.add("errorMessage", errorMessage)
		.add("deleteInProgress", deleteInProgress)
		.omitNullValues().toString();
	}

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(MemberInfo copy) {
        return new Builder(copy);
    }

	/**
	 * Builds an Operation on MEMBER_ID from this entity's current id, which is null if none is
	 * set. isEqualTo comes from DbField, and the raw cast adapts its result to
	 * Operation<MemberInfo>.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	public Operation<MemberInfo> identity()
	{
		return (Operation) Field.MEMBER_ID.isEqualTo(this.memberId);
	}

	/**
	 * Copies every property except memberId and system into a fresh instance. It writes the fields
	 * directly, so modified is never called. The links map is shared, not copied, so edits through
	 * either instance are seen by the other.
	 */
	@Override
	public MemberInfo shadow() {
		MemberInfo shadow = new MemberInfo();
		shadow.memberId = null;
		shadow.bandwidthInKbps = this.bandwidthInKbps;
		shadow.hostName = this.hostName;
		shadow.port = this.port;
		shadow.rtspCapabilityEnum = this.rtspCapabilityEnum;
		shadow.memberStateEnum = this.memberStateEnum;
		shadow.username = this.username;
		shadow.password = this.password;
		shadow.system = null;
		shadow.links = this.links;
		shadow.lastModified = this.lastModified;
		shadow.deviceTypeEnum = this.deviceTypeEnum;
		shadow.serenityVersion = this.serenityVersion;
		shadow.httpStatusCode = this.httpStatusCode;
		shadow.errorCode = this.errorCode;
		shadow.errorField = this.errorField;
		shadow.errorMessage = this.errorMessage;
		shadow.deleteInProgress = this.deleteInProgress;
		return shadow;
	}

	/**
	 * Rejects anything that is not a MemberInfo, null included, with IllegalArgumentException
	 * before delegating.
	 */
	@Override
	public MemberInfo merge(EntityBase that) {
		Preconditions.checkArgument(that instanceof MemberInfo);
		return merge((MemberInfo)that);
	}

	/**
	 * Merges with every Field in the set.
	 */
	public MemberInfo merge(MemberInfo that) {
		return merge(that, EnumSet.allOf(Field.class));
	}

	/**
	 * Copies only the listed fields from that, through the setters, so each copy goes to modified.
	 * MEMBER_ID and SYSTEM have no branch, so they are never copied even when listed. Null values
	 * in that are copied as they are. Example: merging {PORT, STATE} from a member with port 554
	 * and state UNKNOWN changes just those two properties here and returns this.
	 */
	public MemberInfo merge(MemberInfo that, Set<Field> fieldsToMerge) {
		if (fieldsToMerge.contains(Field.BANDWIDTH)) {
			setBandwidthInKbps(that.bandwidthInKbps);
		}
		if (fieldsToMerge.contains(Field.HOST)) {
			setHostName(that.hostName);
		}
		if (fieldsToMerge.contains(Field.PORT)) {
			setPort(that.port);
		}
		if (fieldsToMerge.contains(Field.RTSP_CAPABILITY)) {
			setRtspCapabilityEnum(that.rtspCapabilityEnum);
		}
		if (fieldsToMerge.contains(Field.STATE)) {
			setMemberStateEnum(that.memberStateEnum);
		}
		if (fieldsToMerge.contains(Field.USERNAME)) {
			setUsername(that.username);
		}
		if (fieldsToMerge.contains(Field.PASSWORD)) {
			setPassword(that.password);
		}
		// setLinks takes that's map object itself, so both entities then share one links map.
		if (fieldsToMerge.contains(Field.LINKS)) {
			setLinks(that.links);
		}
		if (fieldsToMerge.contains(Field.LAST_MODIFIED)) {
			setLastModified(that.lastModified);
		}
		if (fieldsToMerge.contains(Field.DEVICE_TYPE)) {
			setDeviceTypeEnum(that.deviceTypeEnum);
		}
		if (fieldsToMerge.contains(Field.SERENITY_VERSION)) {
			setSerenityVersion(that.serenityVersion);
		}
		if (fieldsToMerge.contains(Field.HTTP_STATUS_CODE)) {
			setHttpStatusCode(that.httpStatusCode);
		}
		if (fieldsToMerge.contains(Field.ERROR_CODE)) {
			setErrorCode(that.errorCode);
		}
		if (fieldsToMerge.contains(Field.ERROR_FIELD)) {
			setErrorField(that.errorField);
		}
		if (fieldsToMerge.contains(Field.ERROR_MESSAGE)) {
			setErrorMessage(that.errorMessage);
		}
		if (fieldsToMerge.contains(Field.DELETE_IN_PROGRESS)) {
			setDeleteInProgress(that.deleteInProgress);
		}
		return this;
	}
}
