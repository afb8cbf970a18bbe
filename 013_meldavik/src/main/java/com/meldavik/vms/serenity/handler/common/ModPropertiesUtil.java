package com.meldavik.vms.serenity.handler.common;

import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.types.SerenityPatch;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.util.OptionalUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/**
 * Builds the modification properties of a patch event: what the patch changes (mod_changes) and
 * the values it replaces (mod_original), keyed by field name. The original values are read from
 * the stored object through the resource translator, so they must be taken before the patch is
 * applied.
 *
 * @param <DbT> the stored type patched
 * @param <R> its resource type
 */
public class ModPropertiesUtil<DbT, R extends SerenityResource> {

    /**
     * Both maps of one patch.
     */
    public static class ModProperties {
        public final Map<String, Object> changes;
        public final Map<String, Object> original;

        ModProperties(Map<String, Object> changes, Map<String, Object> original) {
            this.changes = changes;
            this.original = original;
        }
    }

    private final ReversePatchBuilder<DbT, R> reversePatchBuilder;

    private ModPropertiesUtil(ReversePatchBuilder<DbT, R> reversePatchBuilder) {
        this.reversePatchBuilder = reversePatchBuilder;
    }

    /**
     * The translator checks authorization: a stored object it does not translate is refused as
     * unauthorized when the original values are read.
     */
    public static <A, B extends SerenityResource> ModPropertiesUtil<A, B> create(
            Class<? extends SerenityField<B>> fieldEnum, Function<A, Optional<B>> translator) {
        return new ModPropertiesUtil<>(ReversePatchBuilder.create(fieldEnum, translator));
    }

    /**
     * For translators that always give a resource; the caller has already checked authorization.
     */
    public static <A, B extends SerenityResource> ModPropertiesUtil<A, B> createWithNoAuthCheck(
            Class<? extends SerenityField<B>> fieldEnum, Function<A, B> translator) {
        return new ModPropertiesUtil<>(ReversePatchBuilder.createWithNoAuthCheck(fieldEnum, translator));
    }

    /**
     * The current values of the fields the patch sets.
     */
    public Map<String, Object> buildReversePatch(DbT existing, SerenityPatch patch) {
        return reversePatchBuilder.buildReversePatch(existing, patch);
    }

    /**
     * The values the patch sets, null for a field it clears.
     */
    public Map<String, Object> buildModChanges(SerenityPatch patch) {
        Map<String, Object> changes = new LinkedHashMap<>();
        patch.toMap().forEach((key, value) -> changes.put(key, OptionalUtil.unwrap(value)));
        return changes;
    }

    public ModProperties buildModProperties(DbT existing, SerenityPatch patch) {
        return new ModProperties(buildModChanges(patch), buildReversePatch(existing, patch));
    }
}
