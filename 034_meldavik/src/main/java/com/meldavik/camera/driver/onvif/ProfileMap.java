package com.meldavik.camera.driver.onvif;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The profiles chosen per video source token, kept in the device data under "profiles". The map
 * is live: OnvifMediaClient changes it in place and then stores the whole object.
 */
public class ProfileMap {

    private final Map<String, ProfilePair> map;

    public static final class Field {
        public static final String MAP = "map";
    }

    /**
     * A missing map (an empty JSON object) starts empty.
     */
    @JsonCreator
    public ProfileMap(@JsonProperty(Field.MAP) Map<String, ProfilePair> map) {
        this.map = map == null ? new HashMap<>() : new HashMap<>(map);
    }

    @JsonProperty(Field.MAP)
    public Map<String, ProfilePair> getMap() {
        return map;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || (other instanceof ProfileMap && Objects.equals(map, ((ProfileMap) other).map));
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
