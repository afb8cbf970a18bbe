// Stand-in for a camera's analytics rules (ONVIF Analytics service and the media video analytics
// configuration; part of the camera stand-in, see CameraStandIn, served with the setting
// analytics=true): one video analytics configuration that supports an ObjectInZone rule; the rules
// created or modified on it are kept in memory, a rule of the same name replacing the one before, and are
// answered back as they came. Its metadata stream (RtspStandIn sends one document a second) is an
// ONVIF MetadataStream whose analytics frame carries the own-brand ObjectLineCounters: one
// bi-directional counter per rule, named as the rule, or the one uni-directional counter
// LineCounter_1 while it holds none; each count rises by one a second from the stand-in's start
// (a right count by one every two seconds), with no correction.

package com.meldavik.stubs.camera;

import com.meldavik.stubs.camera.SoapStandIn.Jx;
import com.meldavik.stubs.camera.SoapStandIn.SoapFault;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

import org.onvif.ver10.media.wsdl.GetVideoAnalyticsConfigurations;
import org.onvif.ver10.media.wsdl.GetVideoAnalyticsConfigurationsResponse;
import org.onvif.ver10.schema.Config;
import org.onvif.ver10.schema.ConfigDescription;
import org.onvif.ver10.schema.SupportedRules;
import org.onvif.ver10.schema.VideoAnalyticsConfiguration;
import org.onvif.ver20.analytics.wsdl.Capabilities;
import org.onvif.ver20.analytics.wsdl.CreateRules;
import org.onvif.ver20.analytics.wsdl.CreateRulesResponse;
import org.onvif.ver20.analytics.wsdl.GetRules;
import org.onvif.ver20.analytics.wsdl.GetRulesResponse;
import org.onvif.ver20.analytics.wsdl.GetServiceCapabilities;
import org.onvif.ver20.analytics.wsdl.GetServiceCapabilitiesResponse;
import org.onvif.ver20.analytics.wsdl.GetSupportedRules;
import org.onvif.ver20.analytics.wsdl.GetSupportedRulesResponse;
import org.onvif.ver20.analytics.wsdl.ModifyRules;
import org.onvif.ver20.analytics.wsdl.ModifyRulesResponse;

final class OnvifAnalytics {
    static final String NAMESPACE = "http://www.onvif.org/ver20/analytics/wsdl";
    private static final String CONFIGURATION = "VideoAnalytics_1";
    private static final String OWN_BRAND = "urn:schemas-meldavik-com:onvif:analytics:1";
    private static final QName OBJECT_IN_ZONE = new QName(OWN_BRAND, "ObjectInZone");

    private final Map<String, Config> rules = new ConcurrentHashMap<>();

    void register(SoapStandIn soap) {
        soap.on(GetVideoAnalyticsConfigurations.class, r -> {
            GetVideoAnalyticsConfigurationsResponse resp = new GetVideoAnalyticsConfigurationsResponse();
            Jx.list(resp, "configurations").add(Jx.make(VideoAnalyticsConfiguration.class, "token", CONFIGURATION,
                    "name", "Video analytics", "useCount", 1));
            return resp;
        });
        soap.on(GetServiceCapabilities.class, r -> Jx.make(GetServiceCapabilitiesResponse.class, "capabilities",
                new Capabilities()));
        soap.on(GetSupportedRules.class, r -> {
            configuration(Jx.str(r, "configurationToken"));
            SupportedRules supported = new SupportedRules();
            Jx.list(supported, "ruleDescription").add(Jx.make(ConfigDescription.class, "name", OBJECT_IN_ZONE));
            return Jx.make(GetSupportedRulesResponse.class, "supportedRules", supported);
        });
        soap.on(GetRules.class, r -> {
            configuration(Jx.str(r, "configurationToken"));
            GetRulesResponse resp = new GetRulesResponse();
            resp.getRule().addAll(rules.values());
            return resp;
        });
        soap.on(CreateRules.class, r -> {
            configuration(Jx.str(r, "configurationToken"));
            List<Config> created = Jx.list(r, "rule");
            for (Config rule : created) {
                if (rule.getName() == null || rule.getType() == null) {
                    throw SoapFault.invalidArg("InvalidRule", "A rule needs a name and a type");
                }
                if (!rule.getType().getLocalPart().equals(OBJECT_IN_ZONE.getLocalPart())) {
                    throw SoapFault.invalidArg("InvalidRule", "Rule type not supported: " + rule.getType());
                }
            }
            created.forEach(rule -> rules.put(rule.getName(), rule));
            return new CreateRulesResponse();
        });
        soap.on(ModifyRules.class, r -> {
            configuration(Jx.str(r, "configurationToken"));
            List<Config> modified = Jx.list(r, "rule");
            for (Config rule : modified) {
                if (rule.getName() == null || !rules.containsKey(rule.getName())) {
                    throw SoapFault.invalidArg("RuleNotExistent", "No such rule: " + rule.getName());
                }
            }
            modified.forEach(rule -> rules.put(rule.getName(), rule));
            return new ModifyRulesResponse();
        });
    }

    /** The metadata document of the given time, its counters at the given seconds since start. */
    String metadata(Instant utc, long seconds) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                .append("<tt:MetadataStream xmlns:tt=\"http://www.onvif.org/ver10/schema\" xmlns:ma=\"")
                .append(OWN_BRAND).append("\"><tt:VideoAnalytics><tt:Frame UtcTime=\"").append(utc)
                .append("\"><ma:ObjectLineCounters>");
        if (rules.isEmpty()) {
            sb.append("<ma:ObjectLineCounter Id=\"LineCounter_1\" Type=\"UniDirectional\">")
                    .append("<ma:TotalCount Correction=\"0\">").append(seconds).append("</ma:TotalCount>")
                    .append("</ma:ObjectLineCounter>");
        }
        for (String name : new TreeSet<>(rules.keySet())) {
            sb.append("<ma:ObjectLineCounter Id=\"").append(name.replace("&", "&amp;").replace("<", "&lt;")
                    .replace("\"", "&quot;")).append("\" Type=\"BiDirectional\">")
                    .append("<ma:LeftCount Correction=\"0\">").append(seconds).append("</ma:LeftCount>")
                    .append("<ma:RightCount Correction=\"0\">").append(seconds / 2).append("</ma:RightCount>")
                    .append("</ma:ObjectLineCounter>");
        }
        return sb.append("</ma:ObjectLineCounters></tt:Frame></tt:VideoAnalytics></tt:MetadataStream>").toString();
    }

    private static void configuration(String token) {
        if (token != null && !token.equals(CONFIGURATION)) {
            throw SoapFault.invalidArg("NoConfig", "No such video analytics configuration: " + token);
        }
    }
}
