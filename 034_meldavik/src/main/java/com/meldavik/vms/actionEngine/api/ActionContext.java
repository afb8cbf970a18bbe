/*
 * Bundles the event, rule and credentials that one action run needs. Construction fails unless the
 * event and rule are set and the credentials are usable. The credentials are exposed as optionals,
 * so callers can tell which kind was supplied.
 */
package com.meldavik.vms.actionEngine.api;

import com.meldavik.vms.serenity.types.NewEvent;

import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;

public class ActionContext {

    private NewEvent event;
    private Rule rule;
    private String username;
    private String password;
    private String authToken;

    /**
     * Throws when the event or rule is null or the credentials fail the check. For example, token
     * "t" with username "u" and a null password passes, but all three null fails.
     */
    public ActionContext(NewEvent event, Rule rule, String username, String password, String authToken) {
        if (event == null || rule == null || !credentialsCanBeUsed(username, password, authToken)) {
            throw new RuntimeException(
                "Event, rule, and either auth token or username+password cannot be null");
        }
        this.event = event;
        this.rule = rule;
        this.username = username;
        this.password = password;
        this.authToken = authToken;
    }

    private boolean credentialsCanBeUsed(String username, String password, String authToken) {
        return authToken != null || (username != null && password != null);
    }

    public NewEvent getEvent() {
        return event;
    }

    public Rule getRule() {
        return rule;
    }

    /**
     * Empty unless both halves are set, so a lone username, as in the example above, yields empty.
     */
    public Optional<Pair<String, String>> getUsernameAndPassword() {
        if (username == null || password == null) {
            return Optional.empty();
        } else {
            return Optional.of(Pair.of(username, password));
        }
    }
    public Optional<String> getAuthToken() {
        return Optional.ofNullable(authToken);
    }
}
