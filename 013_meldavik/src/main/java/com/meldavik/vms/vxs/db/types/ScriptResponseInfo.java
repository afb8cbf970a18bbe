package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.util.expressions.Operation;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;

/**
 * One response of a rule: its type and the script (JSON) that the rule runs when it fires.
 */
@Entity
@Table(name = "script_response")
@BatchSize(size = 555)
public class ScriptResponseInfo extends EntityBase {

    public enum Field implements DbField<ScriptResponseInfo> {
        SCRIPT_RESPONSE_ID("scriptResponseId", Long.class, true, false, ScriptResponseInfo::getScriptResponseId, ScriptResponseInfo::setScriptResponseId),
        PARENT("parent", RuleInfo.class, false, true, ScriptResponseInfo::getParent, ScriptResponseInfo::setParent),
        TYPE("type", String.class, false, false, ScriptResponseInfo::getType, ScriptResponseInfo::setType),
        SCRIPT("script", String.class, false, false, ScriptResponseInfo::getScript, ScriptResponseInfo::setScript);

        private final String name;
        private final Class<?> type;
        private final Function<ScriptResponseInfo, Object> accessor;
        private final BiConsumer<ScriptResponseInfo, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        @SuppressWarnings("unchecked")
        <V> Field(String name, Class<?> type, boolean optional, boolean isJoin,
                  Function<ScriptResponseInfo, Object> accessor, BiConsumer<ScriptResponseInfo, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer<ScriptResponseInfo, Object>) setter;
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
        public Class<ScriptResponseInfo> getEntityClass() {
            return ScriptResponseInfo.class;
        }

        public Function<ScriptResponseInfo, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<ScriptResponseInfo, Object> getSetter() {
            return setter;
        }
    }

    @Id
    @SequenceGenerator(name = "script_response_script_response_id_seq", sequenceName = "script_response_script_response_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "script_response_script_response_id_seq")
    @Column(name = "script_response_id")
    private Long scriptResponseId;

    @BatchSize(size = 555)
    @JoinColumn(name = "rule_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private RuleInfo parent;

    private String type;

    private String script;

    protected ScriptResponseInfo() {
    }

    /**
     * parent, type, script are required.
     */
    public ScriptResponseInfo(Long scriptResponseId, RuleInfo parent, String type, String script) {
        this.scriptResponseId = scriptResponseId;
        this.parent = Preconditions.checkNotNull(parent, "parent (RuleInfo) is a required field");
        this.type = Preconditions.checkNotNull(type, "type (String) is a required field");
        this.script = Preconditions.checkNotNull(script, "script (String) is a required field");
    }

    public Optional<Long> getScriptResponseId() {
        return Optional.ofNullable(scriptResponseId);
    }

    public RuleInfo getParent() {
        return parent;
    }

    public String getType() {
        return type;
    }

    public String getScript() {
        return script;
    }

    public ScriptResponseInfo setScriptResponseId(Long scriptResponseId) {
        modified(this.scriptResponseId, scriptResponseId, Field.SCRIPT_RESPONSE_ID);
        this.scriptResponseId = scriptResponseId;
        return this;
    }

    public ScriptResponseInfo setParent(RuleInfo parent) {
        modified(this.parent, parent, Field.PARENT);
        this.parent = parent;
        return this;
    }

    public ScriptResponseInfo setType(String type) {
        modified(this.type, type, Field.TYPE);
        this.type = type;
        return this;
    }

    public ScriptResponseInfo setScript(String script) {
        modified(this.script, script, Field.SCRIPT);
        this.script = script;
        return this;
    }

    public static class Builder {
        private Long scriptResponseId;
        private RuleInfo parent;
        private String type;
        private String script;

        public Builder() {
        }

        public Builder(ScriptResponseInfo original) {
            this.scriptResponseId = original.getScriptResponseId().orElse(null);
            this.parent = original.getParent();
            this.type = original.getType();
            this.script = original.getScript();
        }

        public Builder scriptResponseId(Long scriptResponseId) {
            this.scriptResponseId = scriptResponseId;
            return this;
        }

        public Builder parent(RuleInfo parent) {
            this.parent = parent;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder script(String script) {
            this.script = script;
            return this;
        }

        public ScriptResponseInfo build() {
            return new ScriptResponseInfo(scriptResponseId, parent, type, script);
        }
    }

    /**
     * Relations are left out, so comparing loads nothing lazy.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ScriptResponseInfo)) {
            return false;
        }
        ScriptResponseInfo that = (ScriptResponseInfo) other;
        return Objects.equal(this.scriptResponseId, that.scriptResponseId) &&
                Objects.equal(this.type, that.type) &&
                Objects.equal(this.script, that.script);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(scriptResponseId, type, script);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(ScriptResponseInfo.class)
                .add("scriptResponseId", scriptResponseId)
                .add("type", type)
                .add("script", script)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(ScriptResponseInfo copy) {
        return new Builder(copy);
    }

    @Override
    public Operation<ScriptResponseInfo> identity() {
        return Field.SCRIPT_RESPONSE_ID.isEqualTo(scriptResponseId);
    }

    /**
     * A detached copy of the columns, without key or relations.
     */
    @Override
    public ScriptResponseInfo shadow() {
        ScriptResponseInfo shadow = new ScriptResponseInfo();
        shadow.type = this.type;
        shadow.script = this.script;
        return shadow;
    }

    @Override
    public ScriptResponseInfo merge(EntityBase that) {
        Preconditions.checkArgument(that instanceof ScriptResponseInfo);
        return merge((ScriptResponseInfo) that);
    }

    public ScriptResponseInfo merge(ScriptResponseInfo that) {
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Copies the columns named; the key and relations are never merged.
     */
    public ScriptResponseInfo merge(ScriptResponseInfo that, Set<Field> fieldsToMerge) {
        if (fieldsToMerge.contains(Field.TYPE)) {
            this.setType(that.type);
        }
        if (fieldsToMerge.contains(Field.SCRIPT)) {
            this.setScript(that.script);
        }
        return this;
    }
}
