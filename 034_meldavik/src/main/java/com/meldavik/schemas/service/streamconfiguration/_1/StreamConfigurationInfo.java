package com.meldavik.schemas.service.streamconfiguration._1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StreamConfigurationInfo", propOrder = {"stream", "result"})
public class StreamConfigurationInfo {
    @XmlElement(name = "Stream")
    protected StreamID stream;
    @XmlElement(name = "Result")
    protected StreamConfigurationInfo.Result result;

    public StreamID getStream() {
        return stream;
    }

    public StreamConfigurationInfo.Result getResult() {
        return result;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"setting", "settingOptions"})
    public static class Result {
        @XmlElement(name = "Setting")
        protected List<Setting> setting;
        @XmlElement(name = "SettingOptions")
        protected List<SettingOptions> settingOptions;

        public List<Setting> getSetting() {
            if (setting == null) {
                setting = new ArrayList<>();
            }
            return setting;
        }

        public List<SettingOptions> getSettingOptions() {
            if (settingOptions == null) {
                settingOptions = new ArrayList<>();
            }
            return settingOptions;
        }
    }
}
