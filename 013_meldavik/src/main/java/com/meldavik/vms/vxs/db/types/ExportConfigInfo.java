package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.util.expressions.Operation;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;
import org.joda.time.DateTime;

/**
 * Entity mapped to the export_config table: the single row of system-wide export settings, whether
 * every export must be password protected and the default export password.
 */
@Entity
@Table(name = "export_config")
@BatchSize(size = 555)
public class ExportConfigInfo extends EntityBase {

  public enum Field implements DbField<ExportConfigInfo> {
    EXPORT_CONFIG_ID("exportConfigId", Long.class, true, false,
      (Function<ExportConfigInfo, Object>) ExportConfigInfo::getExportConfigId,
      (BiConsumer<ExportConfigInfo, Long>) ExportConfigInfo::setExportConfigId),
    FORCE_PROTECT(
      "forceProtect",
      Boolean.class,
      true,
      false,
      (Function<ExportConfigInfo, Object>) ExportConfigInfo::getForceProtect,
      (BiConsumer<ExportConfigInfo, Boolean>) ExportConfigInfo::setForceProtect),
    PASSWORD(
      "password",
      String.class,
      true,
      false,
      (Function<ExportConfigInfo, Object>) ExportConfigInfo::getPassword,
      (BiConsumer<ExportConfigInfo, String>) ExportConfigInfo::setPassword),
    LAST_MODIFIED(
      "lastModified",
      DateTime.class,
      false,
      false,
      (Function<ExportConfigInfo, Object>) ExportConfigInfo::getLastModified,
      (BiConsumer<ExportConfigInfo, DateTime>) ExportConfigInfo::setLastModified);

    private final String name;
    private final Class<?> type;
    private final Function<ExportConfigInfo, Object> accessor;
    private final BiConsumer<ExportConfigInfo, Object> setter;
    private final boolean optional;
    private final boolean isJoin;

    <T> Field(final String name,
              final Class<?> type,
              final boolean optional,
              final boolean isJoin,
              final Function<ExportConfigInfo, Object> accessor,
              final BiConsumer<ExportConfigInfo, T> setter) {

      // The setter is stored as accepting Object, so nothing checks types at compile time. The
      // type passed here must match the setter's parameter, or a call with the wrong value fails
      // with ClassCastException.
      this.name = name;
      this.type = type;
      this.optional = optional;
      this.isJoin = isJoin;
      this.accessor = accessor;
      //noinspection unchecked
      this.setter = (BiConsumer<ExportConfigInfo, Object>) setter;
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
    public Class<ExportConfigInfo> getEntityClass() {
      return ExportConfigInfo.class;
    }

    public Function<ExportConfigInfo, Object> getAccessor() { return accessor; }

    @Override
    public BiConsumer<ExportConfigInfo, Object> getSetter() {
      return setter;
    }

  }

  @Id
  @SequenceGenerator(
    name = "export_config_export_config_id_seq",
    sequenceName = "export_config_export_config_id_seq",
    allocationSize = 1)
  @GeneratedValue(
    strategy = GenerationType.SEQUENCE,
    generator = "export_config_export_config_id_seq")
  @Column(name = "export_config_id")
  private Long exportConfigId;

  @Column(name = "force_protect")
  private Boolean forceProtect;

  private String password;

  @Column(name = "last_modified")
  @Convert(converter = DateTimeConverter.class)
  private DateTime lastModified;

  protected ExportConfigInfo() {
    // Protected no-arg constructor for persistence library
  }

  public ExportConfigInfo(final Long exportConfigId,
                          final Boolean forceProtect,
                          final String password,
                          final DateTime lastModified) {
    this.exportConfigId = exportConfigId;
    this.forceProtect = forceProtect;
    this.password = password;
    this.lastModified = Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
  }

  public Optional<Long> getExportConfigId() {
    return Optional.ofNullable(exportConfigId);
  }

  public Optional<Boolean> getForceProtect() {
    return Optional.ofNullable(forceProtect);
  }

  /**
   * Whether every export must be password protected; a row without the setting does not force it.
   */
  public boolean isForceProtect() {
    return Boolean.TRUE.equals(forceProtect);
  }

  /**
   * The default export password, when one is set.
   */
  public Optional<String> getPassword() {
    return Optional.ofNullable(password);
  }

  public DateTime getLastModified() {
    return lastModified;
  }

  public ExportConfigInfo setExportConfigId(final Long value) {
    modified(exportConfigId, value, Field.EXPORT_CONFIG_ID);
    exportConfigId = value;
    return this;
  }

  public ExportConfigInfo setForceProtect(final Boolean value) {
    modified(forceProtect, value, Field.FORCE_PROTECT);
    forceProtect = value;
    return this;
  }

  public ExportConfigInfo setPassword(final String value) {
    modified(password, value, Field.PASSWORD);
    password = value;
    return this;
  }

  @Override
  public ExportConfigInfo setLastModified(final DateTime value) {
    modified(lastModified, value, Field.LAST_MODIFIED);
    lastModified = value;
    return this;
  }

  public static class Builder {

    private Long exportConfigId;
    private Boolean forceProtect = false;
    private String password;
    private DateTime lastModified = DateTime.now();

    public Builder() {
      // No-arg constructor for simple instantiation of builder
    }

    public Builder(final ExportConfigInfo original) {
      exportConfigId = original.getExportConfigId().orElse(null);
      forceProtect = original.getForceProtect().orElse(null);
      password = original.getPassword().orElse(null);
      lastModified = original.getLastModified();
    }

    public Builder exportConfigId(final Long value) {
      exportConfigId = value;
      return this;
    }

    public Builder forceProtect(final Boolean value) {
      forceProtect = value;
      return this;
    }

    public Builder password(final String value) {
      password = value;
      return this;
    }

    public Builder lastModified(final DateTime value) {
      lastModified = value;
      return this;
    }

    public ExportConfigInfo build() {
      return new ExportConfigInfo(
        exportConfigId,
        forceProtect,
        password,
        lastModified);
    }

  }

  @Override
  public boolean equals(Object other) {

    if (this == other) {
      return true;
    }

    if (!(other instanceof ExportConfigInfo)) {
      return false;
    }

    ExportConfigInfo that = (ExportConfigInfo) other;

    return Objects.equal(this.exportConfigId, that.exportConfigId)
      && Objects.equal(this.forceProtect, that.forceProtect)
      && Objects.equal(this.password, that.password)
      && Objects.equal(this.lastModified, that.lastModified);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(
      exportConfigId,
      forceProtect,
      password,
      lastModified);
  }

  @Override
  public String toString() {
    // The password is not printed.
    return MoreObjects.toStringHelper(ExportConfigInfo.class)
      .add("exportConfigId", exportConfigId)
      .add("forceProtect", forceProtect)
      .add("lastModified", lastModified)
      .omitNullValues()
      .toString();
  }

  public static Builder builder() {
    return new Builder();
  }

  public static Builder builder(final ExportConfigInfo copy) {
    return new Builder(copy);
  }

  @Override
  public Operation<ExportConfigInfo> identity() {
    return Field.EXPORT_CONFIG_ID.isEqualTo(exportConfigId);
  }

  @Override
  public ExportConfigInfo shadow() {
    ExportConfigInfo shadow = new ExportConfigInfo();
    shadow.exportConfigId = null;
    shadow.forceProtect = forceProtect;
    shadow.password = password;
    shadow.lastModified = lastModified;
    return shadow;
  }

  @Override
  public ExportConfigInfo merge(EntityBase that) {
    Preconditions.checkArgument(that instanceof ExportConfigInfo);
    return merge((ExportConfigInfo) that);
  }

  public ExportConfigInfo merge(ExportConfigInfo that) {
    return merge(that, EnumSet.allOf(Field.class));
  }

  public ExportConfigInfo merge(ExportConfigInfo that, Set<Field> fieldsToMerge) {
    if (fieldsToMerge.contains(Field.FORCE_PROTECT)) {
      this.setForceProtect(that.forceProtect);
    }
    if (fieldsToMerge.contains(Field.PASSWORD)) {
      this.setPassword(that.password);
    }
    if (fieldsToMerge.contains(Field.LAST_MODIFIED)) {
      this.setLastModified(that.lastModified);
    }
    return this;
  }
}
