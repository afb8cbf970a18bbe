/*
 * Models a rule resource as an immutable object that Jackson reads and writes as JSON, together
 * with a sparse update type and builders for both. Incoming JSON enters through the annotated
 * constructor; the getters wrap each nullable field in Optional and carry the JSON names used on
 * output. Patch stores new values alongside a set of keys, so a field can be absent, set to a
 * value, or deliberately set to null. Rule.Builder assembles or copies a full resource, and
 * Patch.Builder assembles a patch. FieldEnum lists each field's wire name, type, getter and
 * read/write mode for generic code.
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
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.LinksDeserializer;
import com.meldavik.vms.serenity.OptionallySet;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;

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
 * Every field is final and only id is required. equals and hashCode combine the base resource
 * state with all seven rule fields, so two rules are equal only when both parts match.
 */
public class Rule extends SerenityResource {

  private final Boolean enabled;
  private final String id;
  private final String name;
  private final Integer number;
  private final String script;
  /**
   * The list references are stored exactly as passed in, and either may be null; the getters below
   * turn null into an empty Optional.
   */
  private final ImmutableList<String> timetableIds;
  private final ImmutableList<RuleTrigger> triggers;

  /**
   * Jackson matches each JSON property to the parameter of the same name and passes null for any
   * property the JSON leaves out. The seven underscore-prefixed base properties go to the
   * superclass unchanged.
   */
  @JsonCreator
  public Rule(@JsonProperty("_type") ResourceTypeEnum resourceType,
      @JsonProperty("_last_modified") DateTime lastModified, @JsonProperty("_system_id") String systemId,
      @JsonDeserialize(using = LinksDeserializer.class)
      @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> _links,
      @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> _embedded,
      @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limitedResources,
      @JsonProperty("_trash") Boolean trash,
      @JsonProperty("enabled") Boolean enabled,
      @JsonProperty("id") String id,
      @JsonProperty("name") String name,
      @JsonProperty("number") Integer number,
      @JsonProperty("script") String script,
      @JsonProperty("timetable_ids") ImmutableList<String> timetableIds,
      @JsonProperty("triggers") ImmutableList<RuleTrigger> triggers) {
        super(resourceType, lastModified, systemId, _links, _embedded, limitedResources, trash);

        this.enabled = enabled;
        // Preconditions.checkNotNull throws a NullPointerException carrying this message when id
        // is null, so a Rule.Builder that never had id() called fails here in build().
        this.id = Preconditions.checkNotNull(id, "id (String) is a required field");
        this.name = name;
        this.number = number;
        this.script = script;
        this.timetableIds = timetableIds;
        this.triggers = triggers;
  }

  public static final class Field {
    public static final String ENABLED = "enabled";
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String NUMBER = "number";
    public static final String SCRIPT = "script";
    public static final String TIMETABLE_IDS = "timetable_ids";
    public static final String TRIGGERS = "triggers";
  }

  /**
   * Each constant binds a wire name, a value class, a getter and a read/write mode. The getter's
   * result is an Optional for every field except ID, whose getter returns a plain String, so code
   * calling getAccessor must handle both shapes.
   */
  public enum FieldEnum implements SerenityField<Rule> {
    ENABLED(Field.ENABLED, Boolean.class, Rule::isEnabled, ReadWriteEnum.RW),
    /**
     * ID is the only read-only field, and Patch accordingly has no id value or setter.
     */
    ID(Field.ID, String.class, Rule::getId, ReadWriteEnum.R),
    NAME(Field.NAME, String.class, Rule::getName, ReadWriteEnum.RW),
    NUMBER(Field.NUMBER, Integer.class, Rule::getNumber, ReadWriteEnum.RW),
    SCRIPT(Field.SCRIPT, String.class, Rule::getScript, ReadWriteEnum.RW),
    /**
     * Generics are erased at runtime, so both list fields report the raw ImmutableList class and
     * the element type is not recorded here.
     */
    TIMETABLE_IDS(Field.TIMETABLE_IDS, ImmutableList.class, Rule::getTimetableIds, ReadWriteEnum.RW),
    TRIGGERS(Field.TRIGGERS, ImmutableList.class, Rule::getTriggers, ReadWriteEnum.RW),
    ;

    private String name;
    private Class<?> type;
    private Function<Rule, Object> accessor;
    private ReadWriteEnum rw;

    FieldEnum(String name, Class<?> type, Function<Rule, Object> accessor, ReadWriteEnum rw) {
      this.name = name;
      this.type = type;
      this.accessor = accessor;
      this.rw = rw;
    }

    public String getName() {
      return name;
    }

    public Class<?> getType() {
      return type;
    }

    @Override
    public Function<Rule, Object> getAccessor() {
      return accessor;
    }

    @Override
    public ReadWriteEnum getReadWrite() {
      return rw;
    }
  }

  /**
   * NON_EMPTY tells Jackson to leave this property out of the JSON output when its value counts as
   * empty. The same pattern is used for every optional getter below; getId has no such annotation
   * because id is never null.
   */
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  @JsonProperty("enabled")
  public Optional<Boolean> isEnabled() {
    return Optional.ofNullable(enabled);
  }

  @JsonProperty("id")
  public String getId() {
    return id;
  }

  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  @JsonProperty("name")
  public Optional<String> getName() {
    return Optional.ofNullable(name);
  }

  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  @JsonProperty("number")
  public Optional<Integer> getNumber() {
    return Optional.ofNullable(number);
  }

  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  @JsonProperty("script")
  public Optional<String> getScript() {
    return Optional.ofNullable(script);
  }

  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  @JsonProperty("timetable_ids")
  public Optional<ImmutableList<String>> getTimetableIds() {
    return Optional.ofNullable(timetableIds);
  }

  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  @JsonProperty("triggers")
  public Optional<ImmutableList<RuleTrigger>> getTriggers() {
    return Optional.ofNullable(triggers);
  }

  /**
   * Sparse update for a rule. A value counts only when its wire name is in the patch key set,
   * which lets a caller tell a field that is not being changed apart from a field being set to
   * null.
   */
  public static class Patch extends SerenityPatch {

    private Boolean enabled;

    private String name;

    private Integer number;

    private String script;

    private ImmutableList<String> timetableIds;

    private ImmutableList<RuleTrigger> triggers;

    @JsonCreator
    protected Patch() {
      super(new HashSet<>());
    }

    /**
     * Keys and values are passed separately, so a value given here without its key in patchKeys is
     * reported as not set by the getters below.
     */
    public Patch(Set<String> patchKeys,
        Boolean enabled,
        String name,
        Integer number,
        String script,
        ImmutableList<String> timetableIds,
        ImmutableList<RuleTrigger> triggers) {
      super(patchKeys);
      this.enabled = enabled;
      this.name = name;
      this.number = number;
      this.script = script;
      this.timetableIds = timetableIds;
      this.triggers = triggers;
    }

    /**
     * The key is recorded before the value is stored. The setter returns this, so calls can be
     * chained.
     */
    @JsonProperty("enabled")
    public Patch setEnabled(Boolean enabled) {
      addKey("enabled");
      this.enabled = enabled;
      return this;
    }

    @JsonProperty("name")
    public Patch setName(String name) {
      addKey("name");
      this.name = name;
      return this;
    }

    @JsonProperty("number")
    public Patch setNumber(Integer number) {
      addKey("number");
      this.number = number;
      return this;
    }

    @JsonProperty("script")
    public Patch setScript(String script) {
      addKey("script");
      this.script = script;
      return this;
    }

    @JsonProperty("timetable_ids")
    public Patch setTimetableIds(ImmutableList<String> timetableIds) {
      addKey("timetable_ids");
      this.timetableIds = timetableIds;
      return this;
    }

    @JsonProperty("triggers")
    public Patch setTriggers(ImmutableList<RuleTrigger> triggers) {
      addKey("triggers");
      this.triggers = triggers;
      return this;
    }




    public boolean isEnabledSet() { return isSet("enabled"); }
    /**
     * Each getter pairs the stored value with whether its key was recorded, so a null value with
     * its key present means an explicit clear, not an omission.
     */
    public OptionallySet<Boolean> isEnabled() { return OptionallySet.of(enabled, isSet("enabled")); }

    public boolean isNameSet() { return isSet("name"); }
    public OptionallySet<String> getName() { return OptionallySet.of(name, isSet("name")); }

    public boolean isNumberSet() { return isSet("number"); }
    public OptionallySet<Integer> getNumber() { return OptionallySet.of(number, isSet("number")); }

    public boolean isScriptSet() { return isSet("script"); }
    public OptionallySet<String> getScript() { return OptionallySet.of(script, isSet("script")); }

    public boolean isTimetableIdsSet() { return isSet("timetable_ids"); }
    public OptionallySet<ImmutableList<String>> getTimetableIds() { return OptionallySet.of(timetableIds, isSet("timetable_ids")); }

    public boolean isTriggersSet() { return isSet("triggers"); }
    public OptionallySet<ImmutableList<RuleTrigger>> getTriggers() { return OptionallySet.of(triggers, isSet("triggers")); }

    /**
     * Fluent builder for Patch in which each field setter also records its key, so passing null to
     * a setter still marks that field as set.
     */
    public static class Builder {

      private Set<String> patchKeys = new HashSet<>();
      private Boolean enabled;
      private String name;
      private Integer number;
      private String script;
      private ImmutableList<String> timetableIds;
      private ImmutableList<RuleTrigger> triggers;

      public Builder() { }

      /**
       * Keys are copied first and the values are then assigned straight to the fields, so the
       * builder ends up with the original's keys and values without adding any keys of its own.
       */
      public Builder(Patch original) {
        addPatchKeys(original.getPatchKeys());
        this.enabled = original.isEnabled().orElse(null);
        this.name = original.getName().orElse(null);
        this.number = original.getNumber().orElse(null);
        this.script = original.getScript().orElse(null);
        this.timetableIds = original.getTimetableIds().orElse(null);
        this.triggers = original.getTriggers().orElse(null);
      }

      /**
       * patchKeys is a Set, so adding a key that is already present has no effect.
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
       * Only the key is removed; the stored value stays, but the built patch will report that
       * field as not set.
       */
      public Builder removePatchKeys(String patchKeys) {
        this.patchKeys.remove(patchKeys);
        return this;
      }

      public Builder clearPatchKeys() {
        this.patchKeys.clear();
        return this;
      }

      /**
       * For example, enabled(false) both stores false and adds "enabled" to the keys, so the built
       * patch reports isEnabledSet() as true.
       */
      public Builder enabled(Boolean enabled) {
        addPatchKeys("enabled");
        this.enabled = enabled;
        return this;
      }
      public Builder name(String name) {
        addPatchKeys("name");
        this.name = name;
        return this;
      }
      public Builder number(Integer number) {
        addPatchKeys("number");
        this.number = number;
        return this;
      }
      public Builder script(String script) {
        addPatchKeys("script");
        this.script = script;
        return this;
      }
      public Builder timetableIds(ImmutableList<String> timetableIds) {
        addPatchKeys("timetable_ids");
        this.timetableIds = timetableIds;
        return this;
      }
      public Builder triggers(ImmutableList<RuleTrigger> triggers) {
        addPatchKeys("triggers");
        this.triggers = triggers;
        return this;
      }

      /**
       * The builder's current key set and values go straight to the Patch constructor.
       */
      public Patch build() {
        return new Patch(this.patchKeys, this.enabled, this.name, this.number, this.script, this.timetableIds, this.triggers);
      }
    }

    /**
     * Uses the superclass check together with all six values, so two patches holding the same
     * values but different keys are equal only if the superclass comparison succeeds.
     */
    @Override
    public boolean equals(Object other) {
      if (this == other) {
        return true;
      }
      if (!(other instanceof Patch)) {
        return false;
      }
      Patch that = (Patch) other;
      return super.equals(that)
                  && Objects.equal(this.enabled, that.enabled)
                  && Objects.equal(this.name, that.name)
                  && Objects.equal(this.number, that.number)
                  && Objects.equal(this.script, that.script)
                  && Objects.equal(this.timetableIds, that.timetableIds)
                  && Objects.equal(this.triggers, that.triggers)
;
    }

    /**
     * Hashes the same members that equals compares, keeping the equals and hashCode contract.
     */
    @Override
    public int hashCode() {
      return Objects.hashCode(super.hashCode(),
                              this.enabled,
                              this.name,
                              this.number,
                              this.script,
                              this.timetableIds,
                              this.triggers
                              );
    }

    /**
     * omitNullValues drops null entries, so unset and explicitly nulled fields look the same in
     * this output; the superclass text is added last.
     */
    @Override
    public String toString() {
      return MoreObjects.toStringHelper(Patch.class)
                        .add("enabled", this.enabled)
                        .add("name", this.name)
                        .add("number", this.number)
                        .add("script", this.script)
                        .add("timetableIds", this.timetableIds)
                        .add("triggers", this.triggers)
                        .add("super", super.toString())
                        .omitNullValues().toString();
    }

    public static Builder builder() {
      return new Builder();
    }

    public static Builder builder(Patch copy) {
      return new Builder(copy);
    }

    /**
     * Passes every value to out under its wire name in a fixed order, including null values.
     */
    @Override
    protected void serializeHelper(BiConsumer<String, Object> out) {
      out.accept("enabled", this.enabled);
      out.accept("name", this.name);
      out.accept("number", this.number);
      out.accept("script", this.script);
      out.accept("timetable_ids", this.timetableIds);
      out.accept("triggers", this.triggers);
    }

    /**
     * Jackson calls this for any JSON property that has no matching setter; the key is recorded
     * but the value is discarded.
     */
    @JsonAnySetter
    protected void setUnknown(String key, Object value) {
      addKey(key);
    }
  }

  /**
   * Builds a full Rule. Unlike Patch.Builder it tracks no keys, and passing null to a field setter
   * simply leaves that field absent.
   */
  public static class Builder {

    private ResourceTypeEnum resourceType;
    private DateTime lastModified;
    private String systemId;
    private Map<SerenityRelationEnum, URI> _links = new HashMap<>();
    private Map<SerenityRelationEnum, SerenityResource> _embedded = new HashMap<>();
    private Map<String, SerenityResource> _limits = new HashMap<>();
    private Boolean _trash;
    private Boolean enabled;
    private String id;
    private String name;
    private Integer number;
    private String script;
    private ImmutableList<String> timetableIds;
    private ImmutableList<RuleTrigger> triggers;

    /**
     * A new builder defaults the resource type to RULE, while the copy constructor keeps the
     * original's type.
     */
    public Builder() {
      this.resourceType = ResourceTypeEnum.RULE;
    }

    /**
     * Each Optional getter is unwrapped back to a nullable value, and the link, embedded and limit
     * entries are merged into this builder's own maps.
     */
    public Builder(Rule original) {
        this.resourceType = original.getResourceType();
        this.lastModified = original.getLastModified().orElse(null);
        this.systemId = original.getSystemId().orElse(null);
        addLinks(original.getLinks());
        addEmbedded(original.getEmbedded());
        addLimits(original.getLimits());
        this._trash = original.isTrash().orElse(null);

        this.enabled = original.isEnabled().orElse(null);
        this.id = original.getId();
        this.name = original.getName().orElse(null);
        this.number = original.getNumber().orElse(null);
        this.script = original.getScript().orElse(null);
        this.timetableIds = original.getTimetableIds().orElse(null);
        this.triggers = original.getTriggers().orElse(null);
    }


    /**
     * Protected, so only subclasses or same-package code can change the resource type away from
     * the default.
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
     * Map.put replaces any URI already stored for the same relation.
     */
    public Builder addLinks(SerenityRelationEnum _links, URI link) {
      this._links.put(_links, link);
      return this;
    }

    /**
     * putAll merges the entries, and incoming entries overwrite existing ones that share a key.
     */
    public Builder addLinks(Map<SerenityRelationEnum, URI> _links) {
      this._links.putAll(_links);
      return this;
    }

    public Builder removeLinks(SerenityRelationEnum _links) {
      this._links.remove(_links);
      return this;
    }

    public Builder clearLinks() {
      this._links.clear();
      return this;
    }

    public Builder addEmbedded(SerenityRelationEnum _embedded, SerenityResource embedded) {
      this._embedded.put(_embedded, embedded);
      return this;
    }

    public Builder addEmbedded(Map<SerenityRelationEnum, SerenityResource> _embedded) {
      this._embedded.putAll(_embedded);
      return this;
    }

    public Builder removeEmbedded(SerenityRelationEnum _embedded) {
      this._embedded.remove(_embedded);
      return this;
    }

    public Builder clearEmbedded() {
      this._embedded.clear();
      return this;
    }

    public Builder addLimits(String _limits, SerenityResource limits) {
      this._limits.put(_limits, limits);
      return this;
    }

    public Builder addLimits(Map<String, SerenityResource> _limits) {
      this._limits.putAll(_limits);
      return this;
    }

    public Builder removeLimits(String _limits) {
      this._limits.remove(_limits);
      return this;
    }

    public Builder clearLimits() {
      this._limits.clear();
      return this;
    }

    public Builder trash(Boolean trash) {
      this._trash = trash;
      return this;
    }


    /**
     * Assigns without validation; the required id check happens only when build() reaches the Rule
     * constructor.
     */
    public Builder enabled(Boolean enabled) {

      this.enabled = enabled;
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
    public Builder number(Integer number) {

      this.number = number;
      return this;
    }
    public Builder script(String script) {

      this.script = script;
      return this;
    }
    public Builder timetableIds(ImmutableList<String> timetableIds) {

      this.timetableIds = timetableIds;
      return this;
    }
    public Builder triggers(ImmutableList<RuleTrigger> triggers) {

      this.triggers = triggers;
      return this;
    }

    /**
     * Replaces every existing link, and when two links share a relation the later one in iteration
     * order wins. A null collection throws a NullPointerException before anything is cleared.
     */
    public Builder links(Collection<SerenityLink> links) {
      Preconditions.checkNotNull(links);
      this._links.clear();
      links.forEach(link -> {
           URI uri = this._links.put(link.getRel(), link.getHref());
      });
      return this;
    }

    /**
     * ImmutableMap.copyOf takes a snapshot of links and limits, so later changes to this builder
     * do not reach the built Rule, and it throws NullPointerException on any null key or value.
     * The build also fails with a NullPointerException when id was never set.
     */
    public Rule build() {
      return new Rule(this.resourceType, this.lastModified, this.systemId,
                            ImmutableMap.copyOf(this._links), this._embedded,
                            ImmutableMap.copyOf(this._limits), this._trash,
                            this.enabled,
                            this.id,
                            this.name,
                            this.number,
                            this.script,
                            this.timetableIds,
                            this.triggers
      );
    }
  }

  /**
   * Compares the superclass state first and then every rule field, including id, using
   * null-tolerant equality.
   */
  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof Rule)) {
      return false;
    }
    Rule that = (Rule) other;
    return super.equals(that)
                && Objects.equal(this.enabled, that.enabled)
                && Objects.equal(this.id, that.id)
                && Objects.equal(this.name, that.name)
                && Objects.equal(this.number, that.number)
                && Objects.equal(this.script, that.script)
                && Objects.equal(this.timetableIds, that.timetableIds)
                && Objects.equal(this.triggers, that.triggers)
;
  }

  /**
   * Hashes exactly the fields that equals compares.
   */
  @Override
  public int hashCode() {
    return Objects.hashCode(super.hashCode(),
                            this.enabled,
                            this.id,
                            this.name,
                            this.number,
                            this.script,
                            this.timetableIds,
                            this.triggers
                            );
  }

  /**
   * Null fields are omitted from the text, and the superclass text is appended last.
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper(Rule.class)
                      .add("enabled", this.enabled)
                      .add("id", this.id)
                      .add("name", this.name)
                      .add("number", this.number)
                      .add("script", this.script)
                      .add("timetableIds", this.timetableIds)
                      .add("triggers", this.triggers)
                      .add("super", super.toString())
                      .omitNullValues().toString();
  }

  /**
   * Both factories return a fresh builder; the copy form starts from an existing rule so callers
   * can change a few fields and build a new instance.
   */
  public static Builder builder() {
    return new Builder();
  }

  public static Builder builder(Rule copy) {
    return new Builder(copy);
  }
}
