package com.meldavik.vms.notification.impl;

import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.notification.api.EmailManager;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.vxs.db.types.SmtpConfigInfo;

import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends e-mail through the SMTP server stored in the system (SmtpConfigInfo): SMTP is on when a
 * sender address is set; smtps selects SMTP over TLS, validateCert whether the server certificate
 * must be trusted, and a user name turns on authentication with the stored (encrypted) password.
 * The timeout is in seconds. Messages go out one at a time on a single sender thread.
 */
@Component
public class EmailManagerImpl implements EmailManager {

    private static final Logger LOG = LoggerFactory.getLogger(EmailManagerImpl.class);

    private final DataStore dataStore;
    private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> new Thread(r, "email-sender"));

    @Inject
    public EmailManagerImpl(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Deactivate
    public void stop() {
        sender.shutdown();
    }

    @Override
    public void sendEmailAsync(String subject, String content, Set<String> recipients) {
        if (recipients == null || recipients.isEmpty()) {
            throw new IllegalArgumentException("No recipient");
        }
        SmtpConfigInfo config = dataStore.readOne(SmtpConfigInfo.class)
                .filter(c -> c.getFrom().isPresent() && c.getHost().isPresent())
                .orElseThrow(() -> new IllegalStateException("E-mail is not configured"));
        MimeMessage message = buildMessage(config, subject, content, recipients);
        sender.execute(() -> {
            try {
                Transport.send(message);
                LOG.info("Sent e-mail ({}) to {}", subject, recipients);
            } catch (MessagingException | RuntimeException e) {
                LOG.warn("Could not send e-mail ({}) to {}", subject, recipients, e);
            }
        });
    }

    private MimeMessage buildMessage(SmtpConfigInfo config, String subject, String content, Set<String> recipients) {
        boolean smtps = Boolean.TRUE.equals(config.isSmtps());
        String protocol = smtps ? "smtps" : "smtp";
        Properties props = new Properties();
        props.put("mail.transport.protocol", protocol);
        props.put("mail." + protocol + ".host", config.getHost().get().toString());
        config.getPort().ifPresent(port -> props.put("mail." + protocol + ".port", port.toString()));
        config.getTimeout().ifPresent(seconds -> {
            String millis = Long.toString(seconds * 1000L);
            props.put("mail." + protocol + ".connectiontimeout", millis);
            props.put("mail." + protocol + ".timeout", millis);
            props.put("mail." + protocol + ".writetimeout", millis);
        });
        if (smtps && !Boolean.TRUE.equals(config.isValidateCert())) {
            props.put("mail." + protocol + ".ssl.trust", "*");
        }
        Session session;
        if (config.getUsername().isPresent()) {
            props.put("mail." + protocol + ".auth", "true");
            String user = config.getUsername().get();
            String password = config.getPassword().map(CryptoUtil::decryptString).orElse("");
            session = Session.getInstance(props, new javax.mail.Authenticator() {
                @Override
                protected javax.mail.PasswordAuthentication getPasswordAuthentication() {
                    return new javax.mail.PasswordAuthentication(user, password);
                }
            });
        } else {
            session = Session.getInstance(props);
        }
        try {
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(config.getFrom().get()));
            for (String recipient : recipients) {
                message.addRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
            }
            message.setSubject(subject, "UTF-8");
            message.setText(content == null ? "" : content, "UTF-8");
            return message;
        } catch (MessagingException e) {
            throw new IllegalArgumentException("Invalid e-mail address", e);
        }
    }
}
