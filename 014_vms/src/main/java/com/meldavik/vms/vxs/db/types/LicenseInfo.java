package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.util.expressions.Operation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.joda.time.DateTime;

/**
 * Entity POJO with builder
 */
@Entity
@Table(name="license")
public class LicenseInfo extends EntityWithId
{

	/**
	 * Allocation size 1 draws each key straight from the database sequence, so ids stay gapless
	 * relative to other writers of the same sequence. The key stays null until the persistence
	 * layer assigns it.
	 */
	@Id
	@SequenceGenerator(name = "license_license_id_seq", sequenceName = "license_license_id_seq", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "license_license_id_seq")
	@Column(name = "license_id")
	private Long licenseId;
	
	@Column
	private String id;
	
	@Column(name = "activation_id")
	private String activationId;
	
	@Convert(converter=DateTimeConverter.class)
	@Column
	private DateTime installation;
	
	
	/**
	 * The join column sits on the feature table. Orphan removal means a feature dropped from this
	 * list is deleted from the database on save, and eager fetch loads every feature with the
	 * license.
	 */
	@JoinColumn(name = "license_id")
	@OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
	private List<LicenseFeatureInfo> features;
	
	@Column
	private Boolean fulfilled;
	
	/**
	 * Stored under the column "capability" while the Java name is capabilityRequest. The Field
	 * enum uses the Java name.
	 */
	@Column(name = "capability")		
	private byte[] capabilityRequest;
	
	/**
	 * Each constant pairs the Java property name with its type, optional flag and getter. For
	 * optional fields the getter returns an Optional rather than the raw value, as with LICENSE_ID
	 * and CAPABILITY.
	 */
	public static enum Field implements DbField<LicenseInfo> {LICENSE_ID("licenseId", Long.class, true, LicenseInfo::getLicenseId),ID("id", String.class, false, LicenseInfo::getId),ACTIVATION_ID("activationId", String.class, false, LicenseInfo::getActivationId),INSTALLATION("installation", DateTime.class, false, LicenseInfo::getInstallation),FEATURES("features", List.class, false, LicenseInfo::getFeatures),FULFILLED("fulfilled", Boolean.class, false, LicenseInfo::isFulfilled),CAPABILITY("capabilityRequest", byte[].class, true, LicenseInfo::getCapabilityRequest);
		
		private final String name;
		private final Class<?> type;
		private final Function<LicenseInfo, Object> accessor;
		private final boolean optional;

		Field(String name, Class<?> type, boolean optional, Function<LicenseInfo, Object> accessor) {
			this.name = name;
			this.type = type;
			this.optional = optional;
			this.accessor = accessor;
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
		public Class<LicenseInfo> getEntityClass() {
			return LicenseInfo.class;
		}
		
		public Function<LicenseInfo, Object> getAccessor() {
			return accessor;
		}
	}
	
	/**
	 * No-argument constructor for the persistence layer. Use LicenseInfo.Builder
	 * when constructing LicenseInfo programmatically.
	 */
	protected LicenseInfo() {
		
	}		
	
	/**
	 * Only licenseId and capabilityRequest may be null; any other null argument throws
	 * NullPointerException. The features list is kept by reference, not copied, so later changes
	 * to the caller's list show through.
	 */
	public LicenseInfo(Long licenseId,String id,String activationId,DateTime installation,List<LicenseFeatureInfo> features,Boolean fulfilled,byte[] capabilityRequest) {
		this.licenseId = licenseId;

		Preconditions.checkNotNull(id, "id (String) is a required field");
		this.id = id;

		Preconditions.checkNotNull(activationId, "activationId (String) is a required field");
		this.activationId = activationId;

		Preconditions.checkNotNull(installation, "installation (DateTime) is a required field");
		this.installation = installation;

		Preconditions.checkNotNull(features, "features (List<LicenseFeatureInfo>) is a required field");
		this.features = features;

		Preconditions.checkNotNull(fulfilled, "fulfilled (Boolean) is a required field");
		this.fulfilled = fulfilled;

		this.capabilityRequest = capabilityRequest;
	}
	
	public Optional<Long> getLicenseId() {
		return Optional.ofNullable(licenseId);
	}
	
	@Override
	public String getId() {
		return id;
	}
	
	public String getActivationId() {
		return activationId;
	}
	
	public DateTime getInstallation() {
		return installation;
	}
	
	public List<LicenseFeatureInfo> getFeatures() {
		// Callers get a read-only view. Changes go through addFeatures, removeFeatures and
		// clearFeatures so orphan removal sees them.
		return Collections.unmodifiableList(features);
	}
    
	public Boolean isFulfilled() {
		return fulfilled;
	}
	
	public Optional<byte[]> getCapabilityRequest() {
		return Optional.ofNullable(capabilityRequest);
	}
	
	/**
	 * LicenseId
	 * @param licenseId 
	 * @return LicenseInfo
	 */
	public LicenseInfo setLicenseId(Long licenseId) {
		this.licenseId = licenseId;
		return this;
	}
	
	public LicenseInfo setId(String id) {
		this.id = id;
		return this;
	}
	
	public LicenseInfo setActivationId(String activationId) {
		this.activationId = activationId;
		return this;
	}
	
	/**
	 * Timestamp of when the license was installed
	 * @param installation 
	 * @return LicenseInfo
	 */
	public LicenseInfo setInstallation(DateTime installation) {
		this.installation = installation;
		return this;
	}
	
	/**
	 * These mutate the stored list directly. If the entity was built from an unmodifiable list,
	 * they throw UnsupportedOperationException.
	 */
	public LicenseInfo addFeatures(LicenseFeatureInfo features) {
		this.features.add(features);
		return this;
	}
	
	public LicenseInfo addFeatures(Collection<LicenseFeatureInfo> features) {
		this.features.addAll(features);
		return this;
	}
	
	public LicenseInfo removeFeatures(LicenseFeatureInfo features) {
		this.features.remove(features);
		return this;
	}
    
	public LicenseInfo clearFeatures() {
		this.features.clear();
		return this;
	}
	
	public LicenseInfo setFulfilled(Boolean fulfilled) {
		this.fulfilled = fulfilled;
		return this;
	}
	
	public LicenseInfo setCapabilityRequest(byte[] capabilityRequest) {
		this.capabilityRequest = capabilityRequest;
		return this;
	}
	
	public static class Builder {

		private Long licenseId;
		private String id;
		private String activationId;
		/**
		 * Defaults mean a bare builder still passes the constructor checks for installation,
		 * features and fulfilled. Installation is stamped when the builder is created, not when
		 * build() runs.
		 */
		private DateTime installation = DateTime.now();
		private List<LicenseFeatureInfo> features = new ArrayList<>();
		private Boolean fulfilled = false;
		private byte[] capabilityRequest;

		public Builder() {}

		public Builder(LicenseInfo original) {
			this.licenseId = original.getLicenseId().orElse(null);
			this.id = original.getId();
			this.activationId = original.getActivationId();
			this.installation = original.getInstallation();
			// Features are copied into the builder's own list, so edits to the builder do not
			// touch the original entity.
			this.addFeatures(original.getFeatures());
			this.fulfilled = original.isFulfilled();
			this.capabilityRequest = original.getCapabilityRequest().orElse(null);
		}

		public Builder licenseId(Long licenseId) {
			this.licenseId = licenseId;
			return this;
		}
		
		public Builder id(String id) {
			this.id = id;
			return this;
		}
		
		public Builder activationId(String activationId) {
			this.activationId = activationId;
			return this;
		}
		
		public Builder installation(DateTime installation) {
			this.installation = installation;
			return this;
		}
		
		public Builder addFeatures(LicenseFeatureInfo features) {
			this.features.add(features);
			return this;
		}
		
		public Builder addFeatures(Collection<LicenseFeatureInfo> features) {
			this.features.addAll(features);
			return this;
		}
		
		public Builder removeFeatures(LicenseFeatureInfo features) {
			this.features.remove(features);
			return this;
		}
		
		public Builder clearFeatures() {
			this.features.clear();
			return this;
		}
		
		public Builder fulfilled(Boolean fulfilled) {
			this.fulfilled = fulfilled;
			return this;
		}
		
		public Builder capabilityRequest(byte[] capabilityRequest) {
			this.capabilityRequest = capabilityRequest;
			return this;
		}
		
		public LicenseInfo build() {
			// The builder's features list is handed over without copying. Reusing this builder
			// after build() changes the built entity's features.
			return new LicenseInfo(licenseId,id,activationId,installation,features,fulfilled,capabilityRequest);
						
		}
	}

	@Override
	public boolean equals(Object other) {
		if(this == other) {
			return true;
		}
		 
		if(!(other instanceof LicenseInfo)) {
			return false;
		}
		
		LicenseInfo that = (LicenseInfo) other;
		
		// capabilityRequest is compared by array reference, so two licenses holding equal bytes in
		// different arrays are unequal.
		return 
			Objects.equal(this.licenseId,that.licenseId) && 
			Objects.equal(this.id,that.id) && 
			Objects.equal(this.activationId,that.activationId) && 
			Objects.equal(this.installation,that.installation) && 
			Objects.equal(this.features,that.features) && 
			Objects.equal(this.fulfilled,that.fulfilled) && 
			Objects.equal(this.capabilityRequest,that.capabilityRequest);
	}
	
	@Override
	public int hashCode() {
		return Objects.hashCode(licenseId,id,activationId,installation,features,fulfilled,capabilityRequest);
	}
	
	@Override
	public String toString() {
		// capabilityRequest is left out of the text, and null fields are omitted.
		return MoreObjects.toStringHelper(LicenseInfo.class).add("licenseId",licenseId).add("id",id).add("activationId",activationId).add("installation",installation).add("features",features).add("fulfilled",fulfilled).omitNullValues().toString();

	}
	
	public static Builder builder() {
		return new Builder();
	}
	
	public static Builder builder(LicenseInfo copy) {
		return new Builder(copy);
	}
	@Override
	public Operation<LicenseInfo> identity() {
	    // Identity is the generated key alone. Before the first save licenseId is null, so the
	    // match is against null.
	    @SuppressWarnings("unchecked")
	    Operation<LicenseInfo> returnValue = (Operation<LicenseInfo>) Field.LICENSE_ID.isEqualTo(licenseId);
	    return returnValue;
	}
}
