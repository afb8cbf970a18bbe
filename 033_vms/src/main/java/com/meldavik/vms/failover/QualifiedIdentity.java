/*
 * Holds an id and the qualifying id it is scoped to, and converts between that pair and the joined
 * form id@qualifyingId.
 */
package com.meldavik.vms.failover;

import com.google.common.base.Preconditions;

/**
 * Utility class used for parsing/making qualified ids.
 *
 * NOTE that the top level object id can't contain '@'
 */
public class QualifiedIdentity {
    private String id;
    private String qualifyingId;

    public QualifiedIdentity(String id, String qualifyingId) {
        this.id = id;
        this.qualifyingId = qualifyingId;
    }

    public String getId() {
        return id;
    }
    public String getQualifyingId() {
        return qualifyingId;
    }

    static QualifiedIdentity parseId(String id) {
        // The last '@' is the split point, so "cam@r1" parses to id "cam" and qualifying id "r1";
        // no '@' (index -1) or a leading '@' (index 0) fails the check.
        int split = id.lastIndexOf("@");
        Preconditions.checkArgument(split > 0, "Given string is not a qualified id", id);
        String qualifyingId = id.substring(split + 1);
        String unqualifiedId = id.substring(0, split);
        return new QualifiedIdentity(unqualifiedId, qualifyingId);
    }

    static boolean isQualified(String id) {
        return id.contains("@");
    }

    static String makeId(String id, String qualifyingId) {
        // The qualifying id may not contain '@', because parseId splits at the last '@' and would
        // return a different pair.
        Preconditions.checkArgument(!qualifyingId.contains("@"));
        return String.format("%s@%s", id, qualifyingId);
    }

    public String dualId() {
        return makeId(id, qualifyingId);
    }
}
