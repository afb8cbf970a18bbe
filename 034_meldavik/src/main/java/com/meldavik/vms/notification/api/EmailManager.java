package com.meldavik.vms.notification.api;

import java.util.Set;

/**
 * Sends e-mail through the SMTP server configured in the system (SmtpConfigInfo).
 */
public interface EmailManager {

    /**
     * Queues one message to every recipient and returns at once; delivery failures are logged,
     * only a message that can't be queued (no SMTP server configured, no recipient) throws.
     */
    void sendEmailAsync(String subject, String content, Set<String> recipients);

}
