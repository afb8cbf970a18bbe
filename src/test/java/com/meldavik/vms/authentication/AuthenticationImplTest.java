package com.meldavik.vms.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.vms.auth.AddInternalUsersAndRoles;
import com.meldavik.vms.auth.api.AuthExpiredException;
import com.meldavik.vms.auth.api.AuthenticationException;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.PasswordType;
import com.meldavik.vms.auth.api.SerenityAuthTokenCredentials;
import com.meldavik.vms.auth.api.SerenityPrincipal;
import com.meldavik.vms.auth.api.SerenityUserPasswordCredentials;
import com.meldavik.vms.auth.kerberos.Krb5AuthenticationUtil;
import com.meldavik.vms.auth.ldap.LdapAuthenticationUtil;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.cluster.local.LocalCluster;
import com.meldavik.vms.configuration.api.ConfigStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.eventing.EventManagerImpl;
import com.meldavik.vms.serenity.handler.config.ConfigAuthHandler;
import com.meldavik.vms.serenity.types.ConfigAuth;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.server.common.schemas.HsqlSchemaProvider;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.UUID;

import javax.ws.rs.core.NewCookie;

import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Login, auth tokens and passwords on the embedded database, with AuthenticationImpl wired as the
 * runtime wires it. No ConfigStore component exists yet, so the test hands it one that answers
 * every configuration with its defaults.
 */
class AuthenticationImplTest {

    @TempDir
    static Path config;
    static JpaDataStoreImpl dataStore;
    static LocalCluster cluster;
    static AuthenticationImpl authentication;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("config.rw", config.toString());
        Files.writeString(config.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"authentication\"}");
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
        authentication.skipBackgroundJobsForTestingOnly();
        authentication.start();
    }

    @AfterAll
    static void stop() {
        authentication.stop();
        dataStore.stop();
    }

    @Test
    void loginIssuesAnAuthTokenThatHoldsUntilTheUsersTokensAreExpired() {
        UserInfo jane = addUser("jane", "correct-horse");

        SerenityPrincipal principal = authentication.authenticate(login("JANE", "correct-horse")).getLeft();
        assertEquals("jane", principal.getUser());
        NewCookie cookie = authentication.generateAuthTokenCookie(principal, true);
        assertEquals("auth_token", cookie.getName());
        assertTrue(cookie.isSecure());

        SerenityAuthTokenCredentials token = new SerenityAuthTokenCredentials(cookie.getValue());
        assertEquals(jane.getId(), authentication.authenticate(token).getRight().getId());

        authentication.expireAuthTokenForUser(jane);
        assertThrows(AuthenticationException.class, () -> authentication.authenticate(token));
        assertEquals(0, authentication.generateDeleteAuthTokenCookie().getMaxAge());
    }

    @Test
    void refusesWrongPasswordsUnknownUsersAndDisabledAccounts() {
        UserInfo bob = addUser("bob", "bobs-password");
        assertThrows(AuthenticationException.class, () -> authentication.authenticate(login("bob", "wrong-password")));
        assertThrows(AuthenticationException.class, () -> authentication.authenticate(login("nobody", "bobs-password")));

        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            dataStore.getById(UserInfo.class, bob.getId()).get().setEnabled(false);
            tx.commit();
        }
        AuthenticationException disabled = assertThrows(AuthenticationException.class,
                () -> authentication.authenticate(login("bob", "bobs-password")));
        assertEquals("Account disabled", disabled.getMessage());
    }

    @Test
    void aNewPasswordMustBeLongEnoughAndDifferentAndReplacesTheOldOne() {
        UserInfo sam = addUser("sam", "first-password");
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            UserInfo user = dataStore.getById(UserInfo.class, sam.getId()).get();
            assertEquals(SerenityCode.PASSWORD_TOO_SHORT, authentication.updatePassword(user, "short", true).getCode());
            assertEquals(SerenityCode.PASSWORD_TOO_SIMILAR,
                    authentication.updatePassword(user, "first-password", true).getCode());
            assertTrue(authentication.updatePassword(user, "second-password", true).isSuccess());
            tx.commit();
        }
        assertEquals("sam", authentication.authenticate(login("sam", "second-password")).getLeft().getUser());
        assertThrows(AuthenticationException.class, () -> authentication.authenticate(login("sam", "first-password")));
        assertFalse(dataStore.getById(UserInfo.class, sam.getId()).get().getPassword().get().contains("second"));
    }

    @Test
    void switchingPasswordExpirationOnRestartsTheAgeOfOldPasswords() throws Exception {
        UserInfo olga = addUser("olga", "olgas-password");
        authentication.setLastPasswordChanged("olga", DateTime.now().minusDays(200).getMillis());
        Authorization permitAll = (Authorization) Proxy.newProxyInstance(Authorization.class.getClassLoader(),
                new Class<?>[] {Authorization.class}, (proxy, method, args) -> Boolean.TRUE);
        ConfigAuthHandler handler = new ConfigAuthHandler(dataStore, permitAll);

        handler.modifyConfigAuth(new ConfigAuth.Patch(new HashSet<>(), null, null).setPasswordExpirationEnabled(true));
        DateTime yesterday = DateTime.now().minusDays(1);
        for (int i = 0; i < 50 && dataStore.getById(UserInfo.class, olga.getId()).get().getLastPasswordChanged().isBefore(yesterday); i++) {
            Thread.sleep(100);
        }
        assertTrue(dataStore.getById(UserInfo.class, olga.getId()).get().getLastPasswordChanged().isAfter(yesterday));
        handler.modifyConfigAuth(new ConfigAuth.Patch(new HashSet<>(), null, null).setPasswordExpirationEnabled(false));
    }

    @Test
    void theFirstStartsAdminMustChangeItsPasswordAlsoAfterALaterStart() throws Exception {
        AddInternalUsersAndRoles task = new AddInternalUsersAndRoles();
        task.bindAuthentication(authentication);
        ProductInformation vxs = (ProductInformation) Proxy.newProxyInstance(ProductInformation.class.getClassLoader(),
                new Class<?>[] {ProductInformation.class}, (proxy, method, args) -> ProductInformation.ProductType.VXS);
        task.runTask(vxs, dataStore);
        assertThrows(AuthExpiredException.class, () -> authentication.authenticate(login("admin", "admin")));

        // An admin whose password expiry is on still has to change it after the next start.
        authentication.expirePasswordForUser("admin");
        task.runTask(vxs, dataStore);
        assertThrows(AuthExpiredException.class, () -> authentication.authenticate(login("admin", "admin")));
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
