package com.meldavik.vms.serenity.types.legacy;

import static com.google.common.collect.ImmutableList.toImmutableList;

import com.meldavik.vms.serenity.types.Clip;

/**
 * The clip in the form clients of API 4.9 and older read: its data interfaces in their 4.9 form
 * (see DataInterfaceV49).
 */
public final class ClipV49 {

    private ClipV49() {
    }

    public static Clip convertForCompatibility(Clip clip) {
        return clip.getDataInterfaces()
            .map(dataInterfaces -> Clip.builder(clip)
                .dataInterfaces(dataInterfaces.stream()
                    .map(DataInterfaceV49::buildCompatible)
                    .collect(toImmutableList()))
                .build())
            .orElse(clip);
    }
}
