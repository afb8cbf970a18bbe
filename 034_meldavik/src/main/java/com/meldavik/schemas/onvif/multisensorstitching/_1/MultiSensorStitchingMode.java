package com.meldavik.schemas.onvif.multisensorstitching._1;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "MultiSensorStitchingMode")
@XmlEnum
public enum MultiSensorStitchingMode {
    TILED,
    PANOMERSIVE,
    UNISTREAM;
}
