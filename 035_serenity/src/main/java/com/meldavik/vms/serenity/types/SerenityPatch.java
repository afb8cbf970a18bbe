package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

/**
 * Base of every resource's Patch: a partial update that records which fields were sent
 * (patchKeys), so a field sent as null (cleared) is told apart from a field left out.
 *
 * A patch is written as a JSON object holding exactly its set fields, nulls included; reading one
 * records each field it meets through the subclass's setters.
 */
@JsonSerialize(using = SerenityPatch.Writer.class)
public abstract class SerenityPatch {

    private final Set<String> patchKeys;

    protected SerenityPatch(Set<String> patchKeys) {
        this.patchKeys = patchKeys;
    }

    protected void addKey(String key) {
        patchKeys.add(key);
    }

    protected boolean isSet(String key) {
        return patchKeys.contains(key);
    }

    /**
     * The names of the fields this patch sets; a read-only view.
     */
    public Set<String> getPatchKeys() {
        return Collections.unmodifiableSet(patchKeys);
    }

    /**
     * Hands every field of the patch, set or not, to out as (name, value).
     */
    protected abstract void serializeHelper(BiConsumer<String, Object> out);

    /**
     * The set fields with their values (null for a field being cleared), in the order the
     * subclass lists them; keys set without a known field (unknown JSON properties) are left out.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        serializeHelper((name, value) -> {
            if (patchKeys.contains(name)) {
                map.put(name, value);
            }
        });
        return map;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SerenityPatch)) {
            return false;
        }
        return Objects.equal(patchKeys, ((SerenityPatch) other).patchKeys);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(patchKeys);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(SerenityPatch.class)
                .add("patchKeys", patchKeys)
                .toString();
    }

    /**
     * Writes toMap() as the JSON object. Nulls are written even though the REST mapper leaves null
     * values out elsewhere: in a patch they clear the field.
     */
    public static class Writer extends StdSerializer<SerenityPatch> {
        private static final long serialVersionUID = 1L;

        public Writer() {
            super(SerenityPatch.class);
        }

        @Override
        public void serialize(SerenityPatch patch, JsonGenerator gen, SerializerProvider provider) throws IOException {
            gen.writeStartObject(patch);
            for (Map.Entry<String, Object> entry : patch.toMap().entrySet()) {
                gen.writeFieldName(entry.getKey());
                provider.defaultSerializeValue(entry.getValue(), gen);
            }
            gen.writeEndObject();
        }
    }
}
