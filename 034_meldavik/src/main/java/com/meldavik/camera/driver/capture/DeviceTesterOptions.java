/*
 * Holds four required on/off flags, one each for the PTZ, settings, reboot and discovery tests, as
 * an immutable value that Jackson reads and writes under the names in Field. The JSON creator
 * rejects a null for any flag, so a document that omits a key or sets it to null is refused.
 * Builder starts every flag at true and can be seeded from an existing instance, so a caller can
 * change one flag and keep the rest. Its build() goes through the same constructor, so a null set
 * on the builder fails there too. equals, hashCode and toString all work over the same four flags.
 */
package com.meldavik.camera.driver.capture;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

public class DeviceTesterOptions 
{
    private final Boolean testPtz;
    private final Boolean testSettings;
    private final Boolean testReboot;
    private final Boolean testDiscover;

    /**
     * JSON property names shared by the creator parameters, the getters and toString, so changing
     * a constant changes the serialized name in all three places at once.
     */
    public static final class Field 
    {
        public static final String TEST_PTZ         = "testPtz";
        public static final String TEST_SETTINGS    = "testSettings";
        public static final String TEST_REBOOT      = "testReboot";
        public static final String TEST_DISCOVER    = "testDiscover";
    }

    @JsonCreator
    public DeviceTesterOptions(
            @JsonProperty(Field.TEST_PTZ) Boolean testPtz,
            @JsonProperty(Field.TEST_SETTINGS) Boolean testSettings,
            @JsonProperty(Field.TEST_REBOOT) Boolean testReboot,
            @JsonProperty(Field.TEST_DISCOVER) Boolean testDiscover
    ) {
        // Checks run in field order, so when several flags are null the NullPointerException
        // message names the first one, e.g. testPtz before testReboot.
        Preconditions.checkNotNull(testPtz, "testPtz (Boolean) is a required field");
        this.testPtz = testPtz;
        Preconditions.checkNotNull(testSettings, "testSettings (Boolean) is a required field");
        this.testSettings = testSettings;
        Preconditions.checkNotNull(testReboot, "testReboot (Boolean) is a required field");
        this.testReboot = testReboot;
        Preconditions.checkNotNull(testDiscover, "testDiscover (Boolean) is a required field");
        this.testDiscover = testDiscover;
    }

    /**
     * The annotation pins the written property name to the Field constant rather than leaving it
     * to Jackson's handling of an is-prefixed getter that returns a boxed Boolean.
     */
    @JsonProperty(Field.TEST_PTZ)
    public Boolean isTestPtz() {
        return this.testPtz;
    }

    @JsonProperty(Field.TEST_SETTINGS)
    public Boolean isTestSettings() {
        return this.testSettings;
    }

    @JsonProperty(Field.TEST_REBOOT)
    public Boolean isTestReboot() {
        return this.testReboot;
    }

    @JsonProperty(Field.TEST_DISCOVER)
    public Boolean isTestDiscover() {
        return this.testDiscover;
    }

    public static class Builder 
    {
        /**
         * Every default is true, so builder().build() with no setters gives options that enable
         * all four tests.
         */
        private Boolean testPtz         = Boolean.TRUE;
        private Boolean testSettings    = Boolean.TRUE;
        private Boolean testReboot      = Boolean.TRUE;
        private Boolean testDiscover    = Boolean.TRUE;

        public Builder() {}

        /**
         * Copies all four flags from the given instance, so only the flags changed afterwards
         * differ in the result of build(); a null original throws at the first getter call.
         */
        public Builder(DeviceTesterOptions original) 
        {
            this.testPtz = original.isTestPtz();
            this.testSettings = original.isTestSettings();
            this.testReboot = original.isTestReboot();
            this.testDiscover = original.isTestDiscover();
        }

        /**
         * No null check here; a null passed to this or any other setter only fails later, inside
         * build(), when the constructor's precondition throws.
         */
        public Builder testPtz(Boolean testPtz) {
            this.testPtz = testPtz;
            return this;
        }

        public Builder testSettings(Boolean testSettings) {
            this.testSettings = testSettings;
            return this;
        }

        public Builder testReboot(Boolean testReboot) {
            this.testReboot = testReboot;
            return this;
        }

        public Builder testDiscover(Boolean testDiscover) {
            this.testDiscover = testDiscover;
            return this;
        }

        public DeviceTesterOptions build() {
            return new DeviceTesterOptions(
                    this.testPtz,
                    this.testSettings,
                    this.testReboot,
                    this.testDiscover
            );
        }
    }

    @Override
    public boolean equals(Object other) 
    {
        if (this == other) {
            return true;
        }
        // Uses instanceof, so a subclass instance with the same four flag values compares equal.
        if (!(other instanceof DeviceTesterOptions)) {
            return false;
        }
        DeviceTesterOptions that = (DeviceTesterOptions) other;
        return Objects.equal(this.testPtz, that.testPtz)
                && Objects.equal(this.testSettings, that.testSettings)
                && Objects.equal(this.testReboot, that.testReboot)
                && Objects.equal(this.testDiscover, that.testDiscover)
        ;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(
                this.testPtz,
                this.testSettings,
                this.testReboot,
                this.testDiscover
        );
    }

    @Override
    public String toString() 
    {
        // Nulls can never reach this point because the constructor rejects them, so omitNullValues
        // drops nothing and every flag is printed, e.g. testPtz=true, testSettings=false.
        return MoreObjects.toStringHelper(DeviceTesterOptions.class)
                .add(Field.TEST_PTZ, this.testPtz)
                .add(Field.TEST_SETTINGS, this.testSettings)
                .add(Field.TEST_REBOOT, this.testReboot)
                .add(Field.TEST_DISCOVER, this.testDiscover)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Same as new Builder(copy): the copy's flags become the starting values in place of the
     * all-true defaults.
     */
    public static Builder builder(DeviceTesterOptions copy) {
        return new Builder(copy);
    }
}
