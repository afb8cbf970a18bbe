// Stand-in for a camera's analytics rules (ONVIF Analytics service and the media video analytics
// configuration; part of the camera stand-in, see CameraStandIn, served with the setting
// analytics=true): one video analytics configuration that supports an ObjectInZone rule; the rules
// created on it are kept in memory, a rule of the same name replacing the one before, and are
// answered back as they came.

package com.meldavik.stubs.camera;

import com.meldavik.stubs.camera.SoapStandIn.Jx;
import com.meldavik.stubs.camera.SoapStandIn.SoapFault;

import java.util.List;
import java.util.Map;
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

final class OnvifAnalytics {
    static final String NAMESPACE = "http://www.onvif.org/ver20/analytics/wsdl";
    private static final String CONFIGURATION = "VideoAnalytics_1";
    private static final QName OBJECT_IN_ZONE = new QName("urn:schemas-meldavik-com:onvif:analytics:1", "ObjectInZone");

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
    }

    private static void configuration(String token) {
        if (token != null && !token.equals(CONFIGURATION)) {
            throw SoapFault.invalidArg("NoConfig", "No such video analytics configuration: " + token);
        }
    }
}
