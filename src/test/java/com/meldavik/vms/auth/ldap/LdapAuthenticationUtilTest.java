package com.meldavik.vms.auth.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.vms.auth.api.AuthenticationException;
import com.meldavik.vms.auth.api.LdapUserData;
import com.meldavik.vms.eventing.EventManagerImpl;
import com.meldavik.vms.serenity.types.PhoneTypeEnum;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.vxs.db.types.LdapConfigInfo;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * LDAP login against a real directory server: UnboundID's in-memory server, holding a user under
 * ou=people and the system's roles as groups under the VX root. The util binds as the user, then as
 * the superuser to gather the user's groups.
 */
class LdapAuthenticationUtilTest {

    private static final String PEOPLE = "ou=people,dc=example,dc=com";
    private static final String VX_ROOT = "ou=vx,dc=example,dc=com";
    private static final String SITE = "ou=site1," + VX_ROOT;

    static InMemoryDirectoryServer server;
    static LdapAuthenticationUtil ldap;

    @BeforeAll
    static void startDirectory() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.addAdditionalBindCredentials("cn=Directory Manager", "manager-pw");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
        config.setSchema(null);
        server = new InMemoryDirectoryServer(config);
        server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        server.add("dn: " + PEOPLE, "objectClass: organizationalUnit", "ou: people");
        server.add("dn: uid=jane," + PEOPLE, "objectClass: inetOrgPerson", "uid: jane", "cn: Jane Doe",
                "givenName: Jane", "sn: Doe", "mail: jane@example.com", "mobile: 555-0100", "userPassword: s3cret");
        server.add("dn: " + VX_ROOT, "objectClass: organizationalUnit", "ou: vx");
        server.add("dn: " + SITE, "objectClass: organizationalUnit", "ou: site1");
        server.add("dn: cn=operators," + VX_ROOT, "objectClass: groupOfNames", "cn: operators",
                "member: uid=jane," + PEOPLE);
        // A role of another site is not this system's
        server.add("dn: ou=site2," + VX_ROOT, "objectClass: organizationalUnit", "ou: site2");
        server.add("dn: cn=guards,ou=site2," + VX_ROOT, "objectClass: groupOfNames", "cn: guards",
                "member: uid=jane," + PEOPLE);
        server.startListening();

        ldap = new LdapAuthenticationUtil(new EventManagerImpl());
        ldap.start();
    }

    @AfterAll
    static void stopDirectory() {
        server.shutDown(true);
    }

    @Test
    void bindsAsTheUserAndTakesNamesPhonesAndTheRolesOfThisSite() {
        for (boolean twoStage : new boolean[] {false, true}) {
            LdapConfigInfo config = config("manager-pw").twoStageBinding(twoStage).build();
            LdapUserData data = ldap.authenticateAndRetrieveUserData("jane", "s3cret", config, true, true).get();
            assertEquals(Set.of("operators"), data.getRoleNames());
            assertEquals(Optional.of("Jane"), data.getFirstName());
            assertEquals(Optional.of("jane@example.com"), data.getEmail());
            assertTrue(data.getPhoneNumbers().contains(Pair.of(PhoneTypeEnum.MOBILE, "555-0100")));

            assertThrows(AuthenticationException.class,
                    () -> ldap.authenticateAndRetrieveUserData("jane", "wrong", config, true, false));
            assertThrows(AuthenticationException.class,
                    () -> ldap.authenticateAndRetrieveUserData("nobody", "s3cret", config, true, false));
        }
    }

    @Test
    void validatesTheConfigurationWithTheSuperuserAndATestUser() {
        assertEquals(Optional.empty(),
                ldap.validateConfiguration(Optional.of("jane"), Optional.of("s3cret"), config("manager-pw").build()));
        assertEquals(SerenityCode.UNAUTHENTICATED, ldap.validateConfiguration(Optional.of("jane"), Optional.of("wrong"),
                config("manager-pw").build()).get().getCode());
        assertEquals(SerenityCode.LDAP_SUPERUSER_UNAUTHENTICATED,
                ldap.validateConfiguration(Optional.empty(), Optional.empty(), config("wrong").build()).get().getCode());
        assertEquals(SerenityCode.LDAP_SYSTEM_DN_DOES_NOT_EXIST, ldap.validateConfiguration(Optional.empty(),
                Optional.empty(), config("manager-pw").vxSystemDn("ou=site9," + VX_ROOT).build()).get().getCode());
    }

    private static LdapConfigInfo.Builder config(String superuserPassword) {
        return LdapConfigInfo.builder()
                .enabled(true)
                .serverName("127.0.0.1")
                .serverPort(server.getListenPort())
                .baseDn(PEOPLE)
                .searchAttributes("uid")
                .ldapUsersAndRoles(true)
                .searchDn("cn=Directory Manager")
                .searchDnPassword(CryptoUtil.encryptString(superuserPassword))
                .vxRootDn(VX_ROOT)
                .vxSystemDn(SITE);
    }
}
