package com.meldavik.vms.cluster.hazelcast;

import com.google.common.base.Preconditions;
import com.hazelcast.core.DistributedObject;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.core.Member;
import com.meldavik.vms.shell.api.SubShell;
import com.meldavik.vms.util.shell.Command;
import com.meldavik.vms.util.shell.OutputTable;
import com.meldavik.vms.util.shell.ShellPrintWriter;

import java.util.Set;

/**
 * The sub shell of the hzDiag command: looks into one Hazelcast instance of this process, its
 * members and the distributed objects (maps, queues, topics ...) it shares with them.
 */
class HzDiagShell implements SubShell {
    private final HazelcastInstance instance;

    HzDiagShell(HazelcastInstance instance) {
        Preconditions.checkArgument(instance != null, "No such instance (see listInstances)");
        this.instance = instance;
    }

    @Override
    public String prompt() {
        return "hz> ";
    }

    @Override
    public String state() {
        return instance.getName();
    }

    @Command(description = "List the members of the cluster")
    public void members(ShellPrintWriter printWriter) {
        OutputTable table = OutputTable.builder().title("Members of " + instance.getName())
                .columns("UUID", "Address", "Local").shellPrintWriter(printWriter).build();
        for (Member member : instance.getCluster().getMembers()) {
            table.addRow(member.getUuid(), member.getSocketAddress(), member.localMember());
        }
        table.print();
    }

    @Command(description = "List the distributed objects of the cluster")
    public void objects(ShellPrintWriter printWriter) {
        OutputTable table = OutputTable.builder().title("Distributed objects of " + instance.getName())
                .columns("Name", "Service").shellPrintWriter(printWriter).build();
        for (DistributedObject object : instance.getDistributedObjects()) {
            table.addRow(object.getName(), object.getServiceName());
        }
        table.sortByColumn(0);
        table.print();
    }

    @Command(description = "List the keys of a map, with the number of them held on this member")
    public void keys(ShellPrintWriter printWriter, String mapName) {
        IMap<Object, Object> map = instance.getMap(mapName);
        Set<Object> local = map.localKeySet();
        OutputTable table = OutputTable.builder().title(String.format("Keys of %s (%d, %d on this member)",
                mapName, map.size(), local.size()))
                .columns("Key", "Local").shellPrintWriter(printWriter).build();
        for (Object key : map.keySet()) {
            table.addRow(key, local.contains(key));
        }
        table.print();
    }

    @Command(description = "Print the value of a key of a map")
    public void get(ShellPrintWriter printWriter, String mapName, String key) {
        printWriter.println(String.valueOf(instance.getMap(mapName).get(key)));
    }
}
