package com.meldavik.md.snmp;

import org.snmp4j.TransportMapping;
import org.snmp4j.agent.BaseAgent;
import org.snmp4j.agent.CommandProcessor;
import org.snmp4j.agent.DuplicateRegistrationException;
import org.snmp4j.agent.ManagedObject;
import org.snmp4j.agent.mo.snmp.SnmpCommunityMIB;
import org.snmp4j.agent.mo.snmp.SnmpNotificationMIB;
import org.snmp4j.agent.mo.snmp.SnmpTargetMIB;
import org.snmp4j.agent.mo.snmp.StorageType;
import org.snmp4j.agent.mo.snmp.VacmMIB;
import org.snmp4j.agent.security.MutableVACM;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.USM;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SNMP agent that serves the metrics: an SNMP v1/v2c agent on one UDP address, read-only for
 * one community, holding the managed objects (metric tables) registered with it.
 */
public class SNMPAgent extends BaseAgent {
    private static final Logger LOG = LoggerFactory.getLogger(SNMPAgent.class);

    private static final OID INTERNET_OID = new OID(".1.3.6.1");
    private static final OctetString GROUP_NAME = new OctetString("v1v2group");
    private static final OctetString READ_VIEW = new OctetString("fullReadView");

    private final String address;
    private final OctetString community;
    private final List<ManagedObject> managedObjects = new ArrayList<>();

    /**
     * @param address   the UDP address to listen on, e.g. "0.0.0.0/161"
     * @param community the read community
     * @param stateDir  folder for the engine boot counter and the agent configuration
     */
    public SNMPAgent(String address, String community, File stateDir) {
        super(new File(stateDir, "SNMPAgentBC.cfg"), new File(stateDir, "SNMPAgentConfig.cfg"),
                new CommandProcessor(new OctetString(MPv3.createLocalEngineID())));
        this.address = address;
        this.community = new OctetString(community);
    }

    /**
     * Adds a managed object to the agent; it is served from the next start on, or at once when
     * the agent is running.
     */
    public synchronized void registerManagedObject(ManagedObject managedObject) {
        managedObjects.add(managedObject);
        if (server != null && agentState >= STATE_INIT_FINISHED) {
            register(managedObject);
        }
    }

    /**
     * Initializes the agent and starts answering requests.
     */
    public void start() throws IOException {
        init();
        getServer().addContext(new OctetString("public"));
        finishInit();
        run();
        LOG.info("SNMP agent listening on {}", address);
    }

    @Override
    protected synchronized void registerManagedObjects() {
        managedObjects.forEach(this::register);
    }

    private void register(ManagedObject managedObject) {
        try {
            server.register(managedObject, null);
        } catch (DuplicateRegistrationException e) {
            LOG.warn("Managed object {} is registered already", managedObject, e);
        }
    }

    @Override
    protected synchronized void unregisterManagedObjects() {
        managedObjects.forEach(mo -> server.unregister(mo, null));
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void initTransportMappings() throws IOException {
        transportMappings = new TransportMapping[] {new DefaultUdpTransportMapping(new UdpAddress(address))};
    }

    @Override
    protected void addUsmUser(USM usm) {
        // v1/v2c only: no USM users
    }

    @Override
    protected void addNotificationTargets(SnmpTargetMIB targetMIB, SnmpNotificationMIB notificationMIB) {
        // the agent sends no notifications
    }

    @Override
    protected void addViews(VacmMIB vacm) {
        vacm.addGroup(SecurityModel.SECURITY_MODEL_SNMPv1, community, GROUP_NAME, StorageType.nonVolatile);
        vacm.addGroup(SecurityModel.SECURITY_MODEL_SNMPv2c, community, GROUP_NAME, StorageType.nonVolatile);
        vacm.addAccess(GROUP_NAME, new OctetString("public"), SecurityModel.SECURITY_MODEL_ANY,
                SecurityLevel.NOAUTH_NOPRIV, MutableVACM.VACM_MATCH_EXACT, READ_VIEW, new OctetString(),
                new OctetString(), StorageType.nonVolatile);
        vacm.addViewTreeFamily(READ_VIEW, INTERNET_OID, new OctetString(), VacmMIB.vacmViewIncluded,
                StorageType.nonVolatile);
    }

    @Override
    protected void addCommunities(SnmpCommunityMIB communityMIB) {
        Variable[] com2sec = new Variable[] {
            community,                       // community name
            community,                       // security name
            getAgent().getContextEngineID(), // local engine ID
            new OctetString("public"),       // default context name
            new OctetString(),               // transport tag
            new Integer32(StorageType.nonVolatile),
            new Integer32(org.snmp4j.agent.mo.snmp.RowStatus.active)
        };
        SnmpCommunityMIB.SnmpCommunityEntryRow row = communityMIB.getSnmpCommunityEntry().createRow(
                new OctetString("public2public").toSubIndex(true), com2sec);
        communityMIB.getSnmpCommunityEntry().addRow(row);
    }
}
