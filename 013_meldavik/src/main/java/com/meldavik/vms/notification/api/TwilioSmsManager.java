package com.meldavik.vms.notification.api;

import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.types.TwilioInfo;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.vxs.db.types.TwilioConfigInfo;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Set;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends text messages through the Twilio messages API with the account stored in the system
 * (TwilioConfigInfo, whose auth token is kept encrypted), and sends the test message of
 * /config/twilio/validate with the account given there.
 */
@Component
public class TwilioSmsManager implements SmsManager {

    private static final Logger LOG = LoggerFactory.getLogger(TwilioSmsManager.class);

    static final String API = "https://api.twilio.com/2010-04-01/Accounts/";
    static final String TEST_MESSAGE = "Test message from the video management system";

    private final DataStore dataStore;
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();

    @Inject
    public TwilioSmsManager(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Override
    public void sendSms(String message, Set<String> phoneNumbers) {
        TwilioConfigInfo config = dataStore.readOne(TwilioConfigInfo.class)
                .orElseThrow(() -> new IllegalStateException("SMS is not configured"));
        if (!Boolean.TRUE.equals(config.isEnabled())) {
            throw new IllegalStateException("SMS is not enabled");
        }
        String accountSid = config.getAccountSid().orElseThrow(() -> new IllegalStateException("No Twilio account"));
        String authToken = config.getAuthToken().map(CryptoUtil::decryptString)
                .orElseThrow(() -> new IllegalStateException("No Twilio auth token"));
        String from = config.getMsgFrom().orElseThrow(() -> new IllegalStateException("No Twilio sender number"));
        // Every number is tried; the first refusal is reported once all have been tried.
        IllegalStateException failure = null;
        for (String to : phoneNumbers) {
            int status = send(accountSid, authToken, from, to, message);
            if (status / 100 != 2 && failure == null) {
                failure = new IllegalStateException("Twilio refused the message to " + to + " with status " + status);
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * @return whether Twilio accepted the test message for the account, sender and number given
     */
    public Boolean sendTestSms(TwilioInfo info) {
        try {
            int status = send(info.getAccountSid().orElse(""), info.getAuthToken().orElse(""), info.getFrom().orElse(""),
                    info.getTo().get(), TEST_MESSAGE);
            return status / 100 == 2;
        } catch (RuntimeException e) {
            LOG.warn("Test SMS failed", e);
            return false;
        }
    }

    private int send(String accountSid, String authToken, String from, String to, String body) {
        String form = "To=" + encode(to) + "&From=" + encode(from) + "&Body=" + encode(body);
        String auth = Base64.getEncoder().encodeToString((accountSid + ":" + authToken).getBytes(StandardCharsets.UTF_8));
        HttpRequest request = HttpRequest.newBuilder(URI.create(API + encode(accountSid) + "/Messages.json"))
                .timeout(Duration.ofSeconds(30))
                .header("Authorization", "Basic " + auth)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form))
                .build();
        try {
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() / 100 != 2) {
                LOG.warn("Twilio answered {} to the message to {}: {}", response.statusCode(), to, response.body());
            }
            return response.statusCode();
        } catch (IOException e) {
            throw new IllegalStateException("Could not reach Twilio", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while sending to Twilio", e);
        }
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
