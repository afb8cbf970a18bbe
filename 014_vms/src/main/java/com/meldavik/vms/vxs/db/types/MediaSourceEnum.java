/*
 * Names three media sources, each with a lowercase text that toString returns; fromString hands
 * the lookup to an EnumUtil built once from all the constants and returns its Optional.
 */
package com.meldavik.vms.vxs.db.types;

import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

public enum MediaSourceEnum
{
    PRIMARY("primary"),
    SECONDARY("secondary"),
    EDGE("edge");
    
	/**
	 * Static initializers run after the enum constants exist, so values() already holds all three
	 * here.
	 */
	private static final EnumUtil<MediaSourceEnum> util = new EnumUtil<>(MediaSourceEnum.values());

    private final String friendlyName;
    
    MediaSourceEnum(String friendlyName)
    {
        this.friendlyName = friendlyName;
    }

    public static Optional<MediaSourceEnum> fromString(final String string) {
		return util.toEnum(string);
	}

    @Override
    public String toString()
    {
        return friendlyName;
    }
}
