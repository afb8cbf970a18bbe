package com.meldavik.vms.rulesMatcher.drools;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The rules to upsert, the ids to delete and the globals for one update of the matcher.
 */
public class DroolsRuleChangeSet {
    private final Set<DroolsRule> mods;
    private final Set<String> dels;
    private final Map<String, Object> vars;

    private DroolsRuleChangeSet(final Set<DroolsRule> mods,
                                final Set<String> dels,
                                final Map<String, Object> vars) {
        this.mods = mods;
        this.dels = dels;
        this.vars = vars;
    }

    /**
     * @return all rules that should be added or modified
     */
    public Set<DroolsRule> getToAddOrModify() {
        return new HashSet<>(mods);
    }

    /**
     * @return all rule IDs that should be deleted
     */
    public Set<String> getToDelete() {
        return new HashSet<>(dels);
    }

    /**
     * @return map of global variables
     */
    public Map<String, Object> getGlobalVariables() {
        // Returns the set's own map rather than a copy, unlike the two getters above.
        return vars;
    }

    @Override
    public String toString() {
        return "DroolsRuleChangeSet [mods=" + mods + ", dels=" + dels + ", vars=" + vars + "]";
    }

    public static class Builder {
        private Map<String, DroolsRule> mods;
        private Set<String> dels;
        private Map<String, Object> vars;

        public Builder() {
            mods = new HashMap<>();
            dels = new HashSet<>();
            vars = new HashMap<>();
        }

        public Builder addOrModify(final DroolsRule rule) {
            synchronized(this) {
                // Keyed by id, so a later rule with the same id replaces the earlier one.
                mods.put(rule.getId(), rule);
            }
            return this;
        }

        public Builder delete(final String id) {
            synchronized(this) {
                dels.add(id);
            }
            return this;
        }

        public Builder putGlobalVariable(final String name, final Object variable) {
            synchronized(this) {
                vars.put(name, variable);
            }
            return this;
        }

        public DroolsRuleChangeSet build() {
            final DroolsRuleChangeSet set;
            synchronized(this) {
                // All collections are copied, so builder calls made after build() do not
                // show up in this set.
                set = new DroolsRuleChangeSet(new HashSet<>(mods.values()), new HashSet<>(dels), new HashMap<>(vars));
            }
            return set;
        }
    }
}
