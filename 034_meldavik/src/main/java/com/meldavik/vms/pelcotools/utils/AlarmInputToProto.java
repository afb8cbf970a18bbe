/*
 * Builds a gRPC AlarmInput from a stored AlarmInputDbObject in a single builder chain.
 */
package com.meldavik.vms.pelcotools.utils;

import com.meldavik.vms.pelcotools.db.types.AlarmInputDbObject;
import com.meldavik.vms.pelcotools.grpc.AlarmInput;

public class AlarmInputToProto {

    private AlarmInputToProto() { }

    public static AlarmInput toProto(AlarmInputDbObject dbObject) {
        // Each absent optional gets a default: an empty string for name and description, UNKNOWN
        // for state and UNKNOWN_TYPE for type.
        final AlarmInput.Builder alarmInputBuilder = AlarmInput.newBuilder()
                .setId(dbObject.getId())
                .setName(dbObject.getName().orElse(""))
                .setDescription(dbObject.getDescription().orElse(""))
                .setState(dbObject.getState().orElse(AlarmInput.State.UNKNOWN))
                .setType(dbObject.getType().orElse(AlarmInput.Type.UNKNOWN_TYPE));

        return alarmInputBuilder.build();
    }

}
