/*
 * Holds an export resource of type NEW_EXPORT with an optional list of NewExportClip, an
 * ExportFormatEnum format and an optional name. It also has an etag, which is passed to the
 * superclass. The etag is read from JSON and can be set through Builder.copy, which takes every
 * value from an existing NewExport so that a changed copy can be built. No value is null-checked,
 * so format may be null.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;

public class NewExport extends SerenityResource {

    private final Optional<ImmutableList<NewExportClip>> exportClips;
    private final ExportFormatEnum format;
    private final Optional<String> name;

    /**
     * The etag uses the literal key "etag", while the other parameters use the Fields constants.
     */
    @JsonCreator
    private NewExport(@JsonProperty("etag") String etag,
                    @JsonProperty(NewExport.Fields.EXPORT_CLIPS) ImmutableList<NewExportClip> exportClips,
                    @JsonProperty(NewExport.Fields.NAME) String name,
                    @JsonProperty(NewExport.Fields.FORMAT) ExportFormatEnum format) {

        // The etag goes to the superclass, and Builder.copy reads it back from newExport.etag.
        super(ResourceTypeEnum.NEW_EXPORT, etag);

        this.exportClips = Optional.fromNullable(exportClips);
        this.name = Optional.fromNullable(name);
        // Stored without a check, so a missing format leaves getFormat() returning null.
        this.format = format;
    }

    @JsonProperty(NewExport.Fields.EXPORT_CLIPS)
    public Optional<ImmutableList<NewExportClip>> getExportClips() {
        return exportClips;
    }

    @JsonProperty(NewExport.Fields.FORMAT)
    public ExportFormatEnum getFormat() {
        return format;
    }

    @JsonProperty(NewExport.Fields.NAME)
    public Optional<String> getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof NewExport)) {
            return false;
        }

        NewExport that = (NewExport) other;
        // Optional fields compare by content, so two exports with no name and the same clips and
        // format are equal if their base state also matches.
        return super.equals(other) &&
                Objects.equal(exportClips, that.exportClips) &&
                Objects.equal(format, that.format) &&
                Objects.equal(name, that.name);
    }

    @Override
    public int hashCode() {
        // Sums the base hash with a hash of the three fields that equals uses.
        return super.hashCode() + Objects.hashCode(
                exportClips,
                format,
                name);
    }

    @Override
    public String toString() {
        return toStringHelper()
                .add(NewExport.Fields.EXPORT_CLIPS, exportClips)
                .add(NewExport.Fields.FORMAT, format)
                .add(NewExport.Fields.NAME, name)
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * This Builder has public access through its implicit constructor, so new NewExport.Builder()
     * works as well as builder().
     */
    public static class Builder {

        private String etag;
        private ImmutableList<NewExportClip> exportClips;
        private String name;
        private ExportFormatEnum format;

        /**
         * Unwraps each Optional with orNull, and build wraps it again. For example, copying an
         * export with an absent name leaves name null here, and it is absent again after build.
         * copy is the only Builder method that sets the etag.
         */
        public Builder copy(final NewExport newExport) {
            this.etag = newExport.etag;
            this.exportClips = newExport.exportClips.orNull();
            this.name = newExport.name.orNull();
            this.format = newExport.format;

            return this;
        }

        public NewExport build() {
            // Passes the etag set by copy, or null for a Builder that never called copy.
            return new NewExport(etag, exportClips, name, format);
        }

        /**
         * Stores the list as given. Null, or never calling this method, gives an absent
         * exportClips.
         */
        public Builder exportClips(ImmutableList<NewExportClip> exportClips) {
            this.exportClips = exportClips;
            return this;
        }

        public Builder name(final String name) {
            this.name = name;
            return this;
        }

        public Builder format(final ExportFormatEnum format) {
            this.format = format;
            return this;
        }
    }

    /**
     * These JSON keys are shared by the creator, the getters and toString.
     */
    public static class Fields {
        public static final String EXPORT_CLIPS = "export_clips";
        public static final String FORMAT = "format";
        public static final String NAME = "name";
    }
}
