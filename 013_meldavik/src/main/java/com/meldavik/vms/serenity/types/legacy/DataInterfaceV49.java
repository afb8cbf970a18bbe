package com.meldavik.vms.serenity.types.legacy;

import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.types.DataInterface;

/**
 * The data interface in the form clients of API 4.9 and older read: up to 4.9 the stream address
 * was the "endpoint" field of the interface, from 5.0 on it is the /meldavik/rel/endpoint link.
 */
public final class DataInterfaceV49 {

    private DataInterfaceV49() {
    }

    /**
     * A copy of the interface whose endpoint field holds its endpoint link; an interface without
     * that link keeps the endpoint it has.
     */
    public static DataInterface buildCompatible(DataInterface dataInterface) {
        DataInterface.Builder builder = DataInterface.builder(dataInterface);
        dataInterface.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_ENDPOINT)
            .ifPresent(endpoint -> builder.endpoint(endpoint.toString()));
        return builder.build();
    }
}
