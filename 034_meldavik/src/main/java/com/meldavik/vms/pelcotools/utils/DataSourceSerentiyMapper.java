/*
 * Maps data-source types both ways between Serenity DataSourceTypeEnum and gRPC DataSource.Type,
 * and builds a data-source id string from a device id and a type.
 */
package com.meldavik.vms.pelcotools.utils;

import com.meldavik.vms.pelcotools.grpc.DataSource;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;

public class DataSourceSerentiyMapper {

    private DataSourceSerentiyMapper() {

    }

    public static DataSource.Type getGRPCDataSourceType(DataSourceTypeEnum dataSourceType) {

        switch (dataSourceType) {
            case VIDEO:
                return DataSource.Type.VIDEO;
            case METADATA:
                return DataSource.Type.METADATA;
            case AUDIO:
                return DataSource.Type.AUDIO;
            case __INVALID:
            default:
                // __INVALID and any other unmatched Serenity type become gRPC UNKNOWN.
                return DataSource.Type.UNKNOWN;
        }
    }

    public static DataSourceTypeEnum getSerenityDataSourceType(DataSource.Type type) {

        switch (type) {
            case AUDIO:
                return DataSourceTypeEnum.AUDIO;
            case METADATA:
                return DataSourceTypeEnum.METADATA;
            case VIDEO:
                return DataSourceTypeEnum.VIDEO;
            case UNKNOWN:
            // UNRECOGNIZED is the value protobuf gives an enum number it does not know; it maps to
            // __INVALID, as UNKNOWN does.
            case UNRECOGNIZED:
            default:
                return DataSourceTypeEnum.__INVALID;
        }
    }

    public static String dataSourceId(String deviceId, DataSourceTypeEnum type) {
        // Joins the two values with a colon, e.g. device "cam7" and a type whose string form is
        // VIDEO give "cam7:VIDEO"; a null argument prints as "null".
        return String.format("%s:%s", deviceId, type);
    }
}
