package com.meldavik.vms.auth.kerberos;

import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.meldavik.vms.auth.api.AuthenticationException;
import com.meldavik.vms.auth.api.NegotiateContinueException;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityError;
import com.meldavik.vms.vxs.db.types.LdapConfigInfo;

import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Single sign-on through HTTP Negotiate (SPNEGO / Kerberos): accepts the tickets a browser sends in
 * its Authorization headers, using the server's own Kerberos credentials (the JVM's Kerberos
 * configuration and key table), and tells whose they are. An exchange that needs more rounds is
 * kept per connection, since the tickets of one exchange come in on the same connection.
 */
@Component
public class Krb5AuthenticationUtil {

    private static final Logger LOG = LoggerFactory.getLogger(Krb5AuthenticationUtil.class);
    private static final String SPNEGO_OID = "1.3.6.1.5.5.2";
    private static final int PENDING_CONTEXT_EXPIRE_SECONDS = 60;

    private final Cache<String, GSSContext> pendingContexts = CacheBuilder.newBuilder()
            .expireAfterWrite(PENDING_CONTEXT_EXPIRE_SECONDS, TimeUnit.SECONDS)
            .build();

    /**
     * @param tickets the base64 Negotiate tickets of the request, in order
     * @param connectionId the connection they came in on
     * @return the name of the authenticated user, without its realm
     * @throws NegotiateContinueException when the client must send another ticket
     * @throws AuthenticationException when the tickets are not accepted
     */
    public String validateTickets(List<String> tickets, String connectionId) {
        GSSContext context = pendingContexts.getIfPresent(connectionId);
        try {
            if (context == null) {
                GSSManager manager = GSSManager.getInstance();
                context = manager.createContext((GSSCredential) null);
            }
            byte[] serverToken = null;
            for (String ticket : tickets) {
                byte[] clientToken = Base64.getDecoder().decode(ticket.trim());
                serverToken = context.acceptSecContext(clientToken, 0, clientToken.length);
            }
            if (!context.isEstablished()) {
                pendingContexts.put(connectionId, context);
                throw new NegotiateContinueException(
                        serverToken == null ? "" : Base64.getEncoder().encodeToString(serverToken));
            }
            pendingContexts.invalidate(connectionId);
            String principal = context.getSrcName().toString();
            context.dispose();
            int realmStart = principal.indexOf('@');
            return realmStart < 0 ? principal : principal.substring(0, realmStart);
        } catch (GSSException | IllegalArgumentException ex) {
            pendingContexts.invalidate(connectionId);
            LOG.warn("Negotiate ticket not accepted: {}", ex.getMessage());
            throw new AuthenticationException("Invalid negotiate ticket", ex);
        }
    }

    /**
     * Checks the single sign-on part of an LDAP configuration: a domain must be named, and the
     * server must hold Kerberos credentials to accept tickets with.
     */
    public Optional<SerenityError> validateConfiguration(LdapConfigInfo ldapConfigInfo) {
        if (!ldapConfigInfo.isSso()) {
            return Optional.empty();
        }
        if (Strings.isNullOrEmpty(ldapConfigInfo.getSsoDomain().orElse(null))) {
            return Optional.of(SerenityError.builder()
                    .code(SerenityCode.INVALID_VALUE)
                    .field("sso_domain")
                    .message("SSO domain is required")
                    .build());
        }
        try {
            GSSManager.getInstance().createCredential(null, GSSCredential.INDEFINITE_LIFETIME,
                    new Oid(SPNEGO_OID), GSSCredential.ACCEPT_ONLY).dispose();
        } catch (GSSException ex) {
            LOG.warn("No Kerberos credentials to accept tickets with: {}", ex.getMessage());
            return Optional.of(SerenityError.builder()
                    .code(SerenityCode.INVALID_VALUE)
                    .field("sso")
                    .message("Server has no Kerberos credentials for single sign-on")
                    .build());
        }
        return Optional.empty();
    }
}
