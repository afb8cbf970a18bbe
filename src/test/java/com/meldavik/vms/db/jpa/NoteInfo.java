package com.meldavik.vms.db.jpa;

import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.util.expressions.Operation;

import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * A small entity, mapped like the stored types, for the data store tests (table "note" of
 * META-INF/hsqltest/schema.sql, unit "test-hsql").
 */
@Entity
@Table(name = "note")
public class NoteInfo extends EntityWithId {

    @Id
    @SequenceGenerator(name = "note_note_id_seq", sequenceName = "note_note_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "note_note_id_seq")
    @Column(name = "note_id")
    private Long noteId;

    @Column(name = "id")
    private String id;

    @Column(name = "text")
    private String text;

    @Column(name = "priority")
    private Integer priority;

    public enum Field implements DbField<NoteInfo> {
        ID("id", String.class, NoteInfo::getId, (n, v) -> n.setId((String) v)),
        TEXT("text", String.class, NoteInfo::getText, (n, v) -> n.setText((String) v)),
        PRIORITY("priority", Integer.class, NoteInfo::getPriority, (n, v) -> n.setPriority((Integer) v));

        private final String name;
        private final Class<?> type;
        private final Function<NoteInfo, Object> accessor;
        private final BiConsumer<NoteInfo, Object> setter;

        Field(String name, Class<?> type, Function<NoteInfo, Object> accessor, BiConsumer<NoteInfo, Object> setter) {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.setter = setter;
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
        public Function<NoteInfo, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<NoteInfo, Object> getSetter() {
            return setter;
        }

        @Override
        public Class<NoteInfo> getEntityClass() {
            return NoteInfo.class;
        }
    }

    protected NoteInfo() {
    }

    public NoteInfo(String id, String text, int priority) {
        this.id = id;
        this.text = text;
        this.priority = priority;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public NoteInfo setId(String id) {
        modified(this.id, id, Field.ID);
        this.id = id;
        return this;
    }

    public String getText() {
        return text;
    }

    public NoteInfo setText(String text) {
        modified(this.text, text, Field.TEXT);
        this.text = text;
        return this;
    }

    public Integer getPriority() {
        return priority;
    }

    public NoteInfo setPriority(Integer priority) {
        modified(this.priority, priority, Field.PRIORITY);
        this.priority = priority;
        return this;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public Operation identity() {
        return Field.ID.isEqualTo(id);
    }

    @Override
    public NoteInfo shadow() {
        NoteInfo copy = new NoteInfo(id, text, priority);
        copy.noteId = noteId;
        return copy;
    }

    @Override
    public NoteInfo merge(EntityBase that) {
        NoteInfo other = (NoteInfo) that;
        return setId(other.id).setText(other.text).setPriority(other.priority);
    }
}
