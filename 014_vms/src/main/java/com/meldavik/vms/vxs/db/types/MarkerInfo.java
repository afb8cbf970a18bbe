/*
 * Maps one row of the marker table to a JPA entity: an identifier, an optional name and direction,
 * required x and y coordinates, a last-modified time, and optional links to a data source and a
 * drawing that are loaded eagerly. The constructor rejects null for id, x, y and lastModified, and
 * the getters wrap every nullable property in Optional. Setters assign directly and return this
 * for chaining. The nested Builder starts lastModified at its own creation time and builds through
 * the checking constructor. The Field constants describe each property for the query API, and
 * identity() turns the key into a match condition.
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

/**
 * Entity POJO with builder
 */
@Entity
@Table(name="marker")
public class MarkerInfo extends EntityWithId
{

	/**
	 * Filled from marker_marker_id_seq, one value per insert, when the row is saved; before that
	 * it is null and getMarkerId is empty.
	 */
	@Id
	@SequenceGenerator(name = "marker_marker_id_seq", sequenceName = "marker_marker_id_seq", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "marker_marker_id_seq")
	@Column(name = "marker_id")
	private Long markerId;
	
	@Column
	private String id;
	
	@Column
	private String name;
	
    @Column
	private Double direction;
	
	@Column
	private Double x;
	
	@Column
	private Double y;
	
	/**
	 * Both links are loaded together with the marker. They are not compared by equals, hashed, or
	 * printed by toString.
	 */
	@JoinColumn(name = "data_source_id")
	@ManyToOne(fetch=FetchType.EAGER)
	private DataSourceInfo dataSource;
	
	@JoinColumn(name = "drawing_id")
	@ManyToOne(fetch=FetchType.EAGER)
	private DrawingInfo drawing;

	@Convert(converter=DateTimeConverter.class)
	@Column(name = "last_modified")
	private DateTime lastModified;
	
	/**
	 * The boolean marks a property that may be null and matches the constructor checks: MARKER_ID,
	 * NAME, DIRECTION, DATA_SOURCE and DRAWING are optional, while ID, X, Y and LAST_MODIFIED are
	 * required. For the optional ones, the accessor returns the Optional from the getter rather
	 * than the bare value.
	 */
	public static enum Field implements DbField<MarkerInfo> {MARKER_ID("markerId", Long.class, true, MarkerInfo::getMarkerId),ID("id", String.class, false, MarkerInfo::getId),NAME("name", String.class, true, MarkerInfo::getName),DIRECTION("direction", Double.class, true, MarkerInfo::getDirection),X("x", Double.class, false, MarkerInfo::getX),Y("y", Double.class, false, MarkerInfo::getY),DATA_SOURCE("dataSource", DataSourceInfo.class, true, MarkerInfo::getDataSource),DRAWING("drawing", DrawingInfo.class, true, MarkerInfo::getDrawing),LAST_MODIFIED("lastModified", DateTime.class, false, MarkerInfo::getLastModified);
		
		private final String name;
		private final Class<?> type;
		private final Function<MarkerInfo, Object> accessor;
		private final boolean optional;

		Field(String name, Class<?> type, boolean optional, Function<MarkerInfo, Object> accessor) {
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
		public Class<MarkerInfo> getEntityClass() {
			return MarkerInfo.class;
		}
		
		public Function<MarkerInfo, Object> getAccessor() {
			return accessor;
		}
	}
	
	/**
	 * No-argument constructor for the persistence layer. Use MarkerInfo.Builder
	 * when constructing MarkerInfo programmatically.
	 */
	protected MarkerInfo() {
		
	}		
	
	/**
	 * markerId, name, direction, dataSource and drawing may be null. The other four are checked in
	 * the order id, x, y, lastModified, and the first null one is named in the
	 * NullPointerException.
	 */
	public MarkerInfo(Long markerId,String id,String name,Double direction,Double x,Double y,DataSourceInfo dataSource,DrawingInfo drawing,DateTime lastModified) {
		this.markerId = markerId;

		Preconditions.checkNotNull(id, "id (String) is a required field");
		this.id = id;

		this.name = name;

		this.direction = direction;

		Preconditions.checkNotNull(x, "x (Double) is a required field");
		this.x = x;

		Preconditions.checkNotNull(y, "y (Double) is a required field");
		this.y = y;

		this.dataSource = dataSource;

		this.drawing = drawing;

		Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
		this.lastModified = lastModified;
	}
	
	public Optional<Long> getMarkerId() {
		return Optional.ofNullable(markerId);
	}
	
	@Override
	public String getId() {
		return id;
	}
	
	public Optional<String> getName() {
		return Optional.ofNullable(name);
	}
	
	public Optional<Double> getDirection() {
		return Optional.ofNullable(direction);
	}
	
	public Double getX() {
		return x;
	}
	
	public Double getY() {
		return y;
	}
	
	public Optional<DataSourceInfo> getDataSource() {
		return Optional.ofNullable(dataSource);
	}
	
	public Optional<DrawingInfo> getDrawing() {
		return Optional.ofNullable(drawing);
	}
	
	public DateTime getLastModified() {
		return lastModified;
	}
	
	/**
	 * MarkerId
	 * @param markerId 
	 * @return MarkerInfo
	 */
	public MarkerInfo setMarkerId(Long markerId) {
		this.markerId = markerId;
		return this;
	}
	
	public MarkerInfo setId(String id) {
		this.id = id;
		return this;
	}
	
	/**
	 * Name of the marker, if any
	 * @param name 
	 * @return MarkerInfo
	 */
	public MarkerInfo setName(String name) {
		this.name = name;
		return this;
	}
	
    /**
     * Orientation angle of the marker, if any
     * @param direction 
     * @return MarkerInfo
     */
	public MarkerInfo setDirection(Double direction) {
		this.direction = direction;
		return this;
	}
	
	/**
	 * Horizontal coordinate of the marker
	 * @param x 
	 * @return MarkerInfo
	 */
	public MarkerInfo setX(Double x) {
		// Unlike the constructor, no setter checks for null: setX(null) is stored, and getX then
		// returns null.
		this.x = x;
		return this;
	}
	
	/**
	 * Vertical coordinate of the marker
	 * @param y 
	 * @return MarkerInfo
	 */
	public MarkerInfo setY(Double y) {
		this.y = y;
		return this;
	}
	
	public MarkerInfo setDataSource(DataSourceInfo dataSource) {
		this.dataSource = dataSource;
		return this;
	}
	
	public MarkerInfo setDrawing(DrawingInfo drawing) {
		this.drawing = drawing;
		return this;
	}
	
	/**
	 * Timestamp of the last time this marker was updated
	 * @param lastModified 
	 * @return MarkerInfo
	 */
	public MarkerInfo setLastModified(DateTime lastModified) {
		this.lastModified = lastModified;
		return this;
	}
	
	public static class Builder {

		private Long markerId;
		private String id;
		private String name;
		private Double direction;
		private Double x;
		private Double y;
		private DataSourceInfo dataSource;
		private DrawingInfo drawing;
		/**
		 * Set when the Builder is created, so a built marker carries that moment unless
		 * lastModified() overrides it. id, x and y have no default and must be set before build().
		 */
		private DateTime lastModified = DateTime.now();

		public Builder() {}

		/**
		 * Copies field by field, unwrapping each Optional back to null; the data source and
		 * drawing are the same objects as the original's, not copies.
		 */
		public Builder(MarkerInfo original) {
			this.markerId = original.getMarkerId().orElse(null);
			this.id = original.getId();
			this.name = original.getName().orElse(null);
			this.direction = original.getDirection().orElse(null);
			this.x = original.getX();
			this.y = original.getY();
			this.dataSource = original.getDataSource().orElse(null);
			this.drawing = original.getDrawing().orElse(null);
			this.lastModified = original.getLastModified();
		}

		public Builder markerId(Long markerId) {
			this.markerId = markerId;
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
		
		public Builder direction(Double direction) {
			this.direction = direction;
			return this;
		}
		
		public Builder x(Double x) {
			this.x = x;
			return this;
		}
		
		public Builder y(Double y) {
			this.y = y;
			return this;
		}
		
		public Builder dataSource(DataSourceInfo dataSource) {
			this.dataSource = dataSource;
			return this;
		}
		
		public Builder drawing(DrawingInfo drawing) {
			this.drawing = drawing;
			return this;
		}
		
		public Builder lastModified(DateTime lastModified) {
			this.lastModified = lastModified;
			return this;
		}
		
		public MarkerInfo build() {
			// Example: builder().id("m").x(1.0).build() throws with the y message, because y is
			// checked before the defaulted lastModified.
			return new MarkerInfo(markerId,id,name,direction,x,y,dataSource,drawing,lastModified);
						
		}
	}

	@Override
	public boolean equals(Object other) {
		if(this == other) {
			return true;
		}
		 
		if(!(other instanceof MarkerInfo)) {
			return false;
		}
		
		MarkerInfo that = (MarkerInfo) other;
		
		// Doubles are compared with Double.equals, so NaN equals NaN while 0.0 and -0.0 differ.
		// The linked entities are not compared, so two markers that differ only in data source or
		// drawing are equal.
		return 
			Objects.equal(this.markerId,that.markerId) && 
			Objects.equal(this.id,that.id) && 
			Objects.equal(this.name,that.name) && 
			Objects.equal(this.direction,that.direction) && 
			Objects.equal(this.x,that.x) && 
			Objects.equal(this.y,that.y) && 
			Objects.equal(this.lastModified,that.lastModified);
	}
	
	@Override
	public int hashCode() {
		// Hashes exactly the seven values that equals compares, so equal markers always hash
		// alike.
		return Objects.hashCode(markerId,id,name,direction,x,y,lastModified);
	}
	
	@Override
	public String toString() {
		// Nulls are omitted, so a marker with no key, name or direction prints only id, x, y and
		// lastModified.
		return MoreObjects.toStringHelper(MarkerInfo.class).add("markerId",markerId).add("id",id).add("name",name).add("direction",direction).add("x",x).add("y",y).add("lastModified",lastModified).omitNullValues().toString();

	}
	
	public static Builder builder() {
		return new Builder();
	}
	
	public static Builder builder(MarkerInfo copy) {
		return new Builder(copy);
	}
	
	@Override
	public Operation<MarkerInfo> identity() {
	    @SuppressWarnings("unchecked")
	    Operation<MarkerInfo> returnValue = (Operation<MarkerInfo>) Field.MARKER_ID.isEqualTo(markerId);
	    return returnValue;
	}
}
