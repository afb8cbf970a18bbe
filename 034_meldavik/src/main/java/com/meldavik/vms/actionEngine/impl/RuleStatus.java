/*
 * Lists the three script lifecycle statuses, each pairing an event situation type with the
 * property key names that EventGenerator attaches to that event.
 */
package com.meldavik.vms.actionEngine.impl;

public enum RuleStatus {
    SCRIPT_STARTED("system/script_started",
                   "rule_id",
                   "rule_name"),

    SCRIPT_SUCCESS("system/script_success",
                   "rule_id",
                   "rule_name"),
    
    SCRIPT_FAILURE("system/script_failure",
                   "rule_id",
                   "rule_name",
                   "fault_code",
                   "fault_data",
                   "fault_message");

    private final String type;
    private final String ruleId;
    private final String ruleName;

    private String faultCode;
    private String faultData;
    private String faultMessage;

    /**
     * Used for start and success, which carry only the rule id and name; the fault key getters
     * return null for these.
     */
    RuleStatus(String type, String ruleId, String ruleName) {
        this.type = type;
        this.ruleId = ruleId;
        this.ruleName = ruleName;
    }

    /**
     * Failure adds three fault keys in the order fault code, data, message, and EventGenerator's
     * value list follows that order.
     */
    RuleStatus(String type, String ruleId, String ruleName, String faultCode, String faultData, String faultMessage) {
        this.type = type;
        this.ruleId = ruleId;
        this.ruleName = ruleName;
        this.faultCode = faultCode;
        this.faultData = faultData;
        this.faultMessage = faultMessage;
    }

    public String getType() {
        return type;
    }

    public String getRuleId() {
        return ruleId;
    }

    public String getRuleName() {
        return ruleName;
    }

    public String getFaultCode() {
        return faultCode;
    }

    public String getFaultData() {
        return faultData;
    }

    public String getFaultMessage() {
        return faultMessage;
    }
}
