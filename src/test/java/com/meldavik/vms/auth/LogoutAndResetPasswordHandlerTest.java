package com.meldavik.vms.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.vms.auth.api.AuthenticationException;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.PasswordType;
import com.meldavik.vms.auth.api.SerenityAuthTokenCredentials;
import com.meldavik.vms.auth.api.SerenityPrincipal;
import com.meldavik.vms.auth.api.SerenityUserPasswordCredentials;
import com.meldavik.vms.auth.kerberos.Krb5AuthenticationUtil;
import com.meldavik.vms.auth.ldap.LdapAuthenticationUtil;
import com.meldavik.vms.authentication.AuthenticationImpl;
import com.meldavik.vms.cluster.local.LocalCluster;
import com.meldavik.vms.configuration.api.ConfigStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.eventing.EventManagerImpl;
import com.meldavik.vms.serenity.types.NewPasswordRequest;
import com.meldavik.vms.serenity.types.SASLString;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityError;
import com.meldavik.vms.server.common.schemas.HsqlSchemaProvider;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Logout and the password change a user with an expired password is sent to, with the
 * project's AuthenticationImpl on the embedded database; the caller's identity and permission come
 * from a stand-in Authorization.
 */
class LogoutAndResetPasswordHandlerTest {

    @TempDir
    static Path config;
    static JpaDataStoreImpl dataStore;
    static LocalCluster cluster;
    static AuthenticationImpl authentication;

    private UserInfo contextUser;
    private boolean mayUpdate = true;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("config.rw", config.toString());
        Files.writeString(config.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"logout\"}");
        HsqlDatabaseProvider provider = new HsqlDatabaseProvider();
        provider.bindSchemaProvider(new HsqlSchemaProvider());
        provider.start();
        dataStore = new JpaDataStoreImpl(provider);
        dataStore.start();
        cluster = new LocalCluster();
        cluster.start();
        ConfigStore defaults = new ConfigStore() {
            @Override
            public void storeConfig(String path, Object config) {
                throw new UnsupportedOperationException(path);
            }

            @Override
            public <T> T getConfig(String path, T defaultConfig) {
                return defaultConfig;
            }
        };
        authentication = new AuthenticationImpl(dataStore, defaults, new LdapAuthenticationUtil(new EventManagerImpl()),
                new Krb5AuthenticationUtil(), cluster);
        authentication.start();
    }

    @AfterAll
    static void stop() {
        authentication.stop();
        dataStore.stop();
    }

    @Test
    void logoutExpiresTheCallersTokensAndClearsTheCookie() {
        LogoutHandler logout = new LogoutHandler(authorization(), authentication);
        assertEquals(SerenityCode.UNAUTHENTICATED, ((SerenityError) logout.logoutUser().getEntity()).getCode());

        contextUser = addUser("lou", "lous-password");
        SerenityPrincipal principal = authentication.authenticate(login("lou", "lous-password")).getLeft();
        SerenityAuthTokenCredentials token =
                new SerenityAuthTokenCredentials(authentication.generateAuthTokenCookie(principal, true).getValue());

        Response response = logout.logoutUser();
        assertEquals(200, response.getStatus());
        assertEquals(authentication.generateDeleteAuthTokenCookie().toString(),
                response.getHeaderString(HttpHeaders.SET_COOKIE));
        assertThrows(AuthenticationException.class, () -> authentication.authenticate(token));
    }

    @Test
    void aPasswordIsChangedOnlyWhenAllowedAndValid() {
        UserInfo rita = addUser("rita", "old-password");
        ResetPasswordHandler reset = new ResetPasswordHandler(dataStore, authorization(), authentication);

        mayUpdate = false;
        assertEquals(SerenityCode.UNAUTHORIZED, error(reset.changePassword(rita.getId(), request("new-password"))));
        mayUpdate = true;
        assertEquals(SerenityCode.PASSWORD_TOO_SHORT, error(reset.changePassword(rita.getId(), request("short"))));
        assertEquals(404, reset.changePassword("no-such-user", request("new-password")).getStatus());

        assertEquals(204, reset.changePassword(rita.getId(), request("new-password")).getStatus());
        assertEquals("rita", authentication.authenticate(login("rita", "new-password")).getLeft().getUser());
        assertThrows(AuthenticationException.class, () -> authentication.authenticate(login("rita", "old-password")));
    }

    @Test
    void aRefusedNewPasswordOfAnExpiredUserKeepsItsReason() throws Exception {
        UserInfo ed = addUser("ed", "eds-password");
        authentication.setLastPasswordChanged("ed", 0);
        Response refused = new ResetPasswordHandler(dataStore, authorization(), authentication)
                .changePassword(ed.getId(), request("short"));

        // the response filter then runs for the expired user and hands out no token
        DeauthorizationFilter filter = new DeauthorizationFilter(authentication);
        Field info = DeauthorizationFilter.class.getDeclaredField("info");
        info.setAccessible(true);
        info.set(filter, stub(ResourceInfo.class, Map.of("getResourceMethod",
                ResetPasswordHandler.class.getMethod("changePassword", String.class, NewPasswordRequest.class))));
        MultivaluedHashMap<String, Object> headers = new MultivaluedHashMap<>();
        AuthContext.register(SerenityPrincipal.builder().user("ed").build(), ed, null);
        filter.filter(stub(ContainerRequestContext.class, Map.of("getSecurityContext",
                        stub(SecurityContext.class, Map.of("isSecure", false)))),
                stub(ContainerResponseContext.class, Map.of("getStatus", refused.getStatus(), "hasEntity", true,
                        "getEntity", refused.getEntity(), "getHeaders", headers)));

        assertEquals(SerenityCode.PASSWORD_TOO_SHORT, error(refused));
        assertTrue(headers.isEmpty());
    }

    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, Map<String, Object> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> answers.get(method.getName()));
    }

    private static SerenityCode error(Response response) {
        assertEquals(403, response.getStatus());
        return ((SerenityError) response.getEntity()).getCode();
    }

    private static NewPasswordRequest request(String password) {
        return NewPasswordRequest.builder().newPassword(new SASLString(password)).build();
    }

    private Authorization authorization() {
        return (Authorization) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Authorization.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getContextUser":
                            return Optional.ofNullable(contextUser);
                        case "isPermissible":
                            return mayUpdate;
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    private static SerenityUserPasswordCredentials login(String user, String password) {
        return SerenityUserPasswordCredentials.builder().user(user).password(password).build();
    }

    private static UserInfo addUser(String name, String password) {
        UserInfo.Builder builder = UserInfo.builder().id(UUID.randomUUID().toString()).name(name).domain("LOCAL")
                .upnInLowerCase(name + "@local");
        authentication.setInitialUserInfo(builder, password, PasswordType.HASH_PBKDF2_512_100, false);
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            UserInfo user = dataStore.insert(builder.build());
            tx.commit();
            return user;
        }
    }
}
