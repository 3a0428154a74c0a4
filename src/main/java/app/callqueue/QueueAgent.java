/*
 * Models a queue agent entry parsed from JSON, covering device, hunt group, entry settings and
 * subscriber details. fromJson reads each key if present and uses an empty string, false or 0 when
 * it is absent. CallQueue.fromJson calls it for a queue's nested "agent" object. Most values stay
 * raw strings; only confirmRequired, maxSms and lastDispatchTs are converted. After construction,
 * only entryOption and stat can change, through their setters.
 */
package app.callqueue;

import app.calls.UserSession;
import app.json.JsonResponse;
import app.util.AppLog;

import java.io.Serializable;
import java.util.Objects;

public class QueueAgent implements Serializable {

    /**
     * Used by isSameAgent and part of the equals key. It is an empty string when built by the
     * no-arg constructor.
     */
    private String id;

    /**
     * Part of the equals key with id and subFullname.
     */
    private String domain;
    private String queue;
    private String device;

    private String deviceAor;

    private String agentType;

    private String huntgroupName;

    private String huntgroupDomain;

    private String entryOption;

    private String wrapUpSec;

    private String autoAns;

    private String entryOrder;

    private String entryPriority;

    private String callLimit;

    /**
     * Converted from the "confirm_required" string. It is false when the key is absent.
     */
    private boolean confirmRequired;

    private String entryDevice;

    private String entryStatus;

    private String ownerUser;

    private String ownerDomain;

    private String sessionCount;

    private String errorInfo;

    private String lastUpdate;

    private String stat;

    private String subDomain;

    private String subGroup;

    private String subPortalStatus;

    private String subScope;

    private String subSite;

    private String subUser;

    private String subFirstname;

    private String subLastname;

    private String subLogin;

    /**
     * Part of the equals key, parsed from "sub_fullname".
     */
    private String subFullname;

    /**
     * Read with getInt and 0 when "max_sms" is absent.
     */
    private int maxSms;

    private int lastDispatchTs;

    /**
     * The parameter order starts id, domain, queue, while fromJson reads queue before domain.
     * Callers must follow this parameter list.
     */
    public QueueAgent(String id, String domain, String queue, String device, String deviceAor, String agentType, String huntgroupName, String huntgroupDomain, String entryOption, String wrapUpSec, String autoAns, String entryOrder, String entryPriority, String callLimit, boolean confirmRequired, String entryDevice, String entryStatus, String ownerUser, String ownerDomain, String sessionCount, String errorInfo, String lastUpdate, String stat, String subDomain, String subGroup, String subPortalStatus, String subScope, String subSite, String subUser, String subFirstname, String subLastname, String subLogin, String subFullname, int maxSms, int lastDispatchTs) {
        this.id = id;
        this.domain = domain;
        this.queue = queue;
        this.device = device;
        this.deviceAor = deviceAor;
        this.agentType = agentType;
        this.huntgroupName = huntgroupName;
        this.huntgroupDomain = huntgroupDomain;
        this.entryOption = entryOption;
        this.wrapUpSec = wrapUpSec;
        this.autoAns = autoAns;
        this.entryOrder = entryOrder;
        this.entryPriority = entryPriority;
        this.callLimit = callLimit;
        this.confirmRequired = confirmRequired;
        this.entryDevice = entryDevice;
        this.entryStatus = entryStatus;
        this.ownerUser = ownerUser;
        this.ownerDomain = ownerDomain;
        this.sessionCount = sessionCount;
        this.errorInfo = errorInfo;
        this.lastUpdate = lastUpdate;
        this.stat = stat;
        this.subDomain = subDomain;
        this.subGroup = subGroup;
        this.subPortalStatus = subPortalStatus;
        this.subScope = subScope;
        this.subSite = subSite;
        this.subUser = subUser;
        this.subFirstname = subFirstname;
        this.subLastname = subLastname;
        this.subLogin = subLogin;
        this.subFullname = subFullname;
        this.maxSms = maxSms;
        this.lastDispatchTs = lastDispatchTs;

    }

    /**
     * Placeholder with an empty id and every other reference field null. fromJson never returns
     * it; it returns null on bad input instead.
     */
    public QueueAgent() {
        this.id = "";

    }



    /**
     * Returns null both for null input and for any exception while parsing. A caller such as
     * CallQueue.fromJson can therefore end up with a null agent even when the key was present.
     */
    public static QueueAgent fromJson(JsonResponse agentObject) {
        if (agentObject == null) return null;

        try {
            // Logs the raw object before parsing, so it is recorded even if a read below throws.
            AppLog.debug("CallQueueAgent", "Raw json: " + agentObject);


            String id = "";
            if(agentObject.has("id")) id = agentObject.getString("id");

            String queue = "";
            if (agentObject.has("queue")) queue = agentObject.getString("queue");

            String domain = "";
            if (agentObject.has("domain")) domain = agentObject.getString("domain");

            String device = "";
            if (agentObject.has("device")) device = agentObject.getString("device");

            String deviceAor = "";
            if(agentObject.has("device_aor")) deviceAor = agentObject.getString("device_aor");

            String agentType = "";
            if(agentObject.has("agent_type")) agentType = agentObject.getString("agent_type");

            String huntgroupName = "";
            if(agentObject.has("huntgroup_name")) huntgroupName = agentObject.getString("huntgroup_name");

            String huntgroupDomain = "";
            if(agentObject.has("huntgroup_domain")) huntgroupDomain = agentObject.getString("huntgroup_domain");

            String entryOption = "";
            if(agentObject.has("entry_option")) entryOption = agentObject.getString("entry_option");

            String wrapUpSec = "";
            if(agentObject.has("wrap_up_sec")) wrapUpSec = agentObject.getString("wrap_up_sec");

            String autoAns = "";
            if(agentObject.has("auto_ans")) autoAns = agentObject.getString("auto_ans");

            String entryOrder = "";
            if(agentObject.has("entry_order")) entryOrder = agentObject.getString("entry_order");

            String entryPriority = "";
            if(agentObject.has("entry_priority")) entryPriority = agentObject.getString("entry_priority");

            String callLimit = "";
            if(agentObject.has("call_limit")) callLimit = agentObject.getString("call_limit");

            boolean confirmRequired = false;
            // How the raw string maps to a boolean is left to UserSession.isTruthy.
            if(agentObject.has("confirm_required")) confirmRequired = UserSession.isTruthy(agentObject.getString("confirm_required"));

            String entryDevice = "";
            if(agentObject.has("entry_device")) entryDevice = agentObject.getString("entry_device");

            String entryStatus = "";
            if(agentObject.has("entry_status")) entryStatus = agentObject.getString("entry_status");

            String ownerUser = "";
            if(agentObject.has("owner_user")) ownerUser = agentObject.getString("owner_user");

            String ownerDomain = "";
            if(agentObject.has("owner_domain")) ownerDomain = agentObject.getString("owner_domain");

            String sessionCount = "";
            if(agentObject.has("session_count")) sessionCount = agentObject.getString("session_count");

            String errorInfo = "";
            if(agentObject.has("error_info")) errorInfo = agentObject.getString("error_info");

            String lastUpdate = "";
            if(agentObject.has("last_update")) lastUpdate = agentObject.getString("last_update");

            String stat = "";
            if(agentObject.has("stat")) stat = agentObject.getString("stat");

            String subDomain = "";
            if(agentObject.has("sub_domain")) subDomain = agentObject.getString("sub_domain");

            String subGroup = "";
            if(agentObject.has("sub_group")) subGroup = agentObject.getString("sub_group");

            String subPortalStatus = "";
            if(agentObject.has("sub_portal_status")) subPortalStatus = agentObject.getString("sub_portal_status");

            String subScope = "";
            if(agentObject.has("sub_scope")) subScope = agentObject.getString("sub_scope");

            String subSite = "";
            if(agentObject.has("sub_site")) subSite = agentObject.getString("sub_site");

            String subUser = "";
            if(agentObject.has("sub_user")) subUser = agentObject.getString("sub_user");

            String subFirstname = "";
            if(agentObject.has("sub_firstname")) subFirstname = agentObject.getString("sub_firstname");

            String subLastname = "";
            if(agentObject.has("sub_lastname")) subLastname = agentObject.getString("sub_lastname");

            String subLogin = "";
            if(agentObject.has("sub_login")) subLogin = agentObject.getString("sub_login");

            String subFullname = "";
            if(agentObject.has("sub_fullname")) subFullname = agentObject.getString("sub_fullname");

            int maxSms = 0;
            // The getInt reads for max_sms and last_dispatch_ts are unguarded. A value getInt
            // rejects sends control to the catch, and the whole agent becomes null.
            if(agentObject.has("max_sms")) maxSms = agentObject.getInt("max_sms");

            int lastDispatchTs = 0;
            if(agentObject.has("last_dispatch_ts")) lastDispatchTs = agentObject.getInt("last_dispatch_ts");

            return new QueueAgent(id, domain, queue, device, deviceAor, agentType, huntgroupName, huntgroupDomain, entryOption, wrapUpSec, autoAns, entryOrder, entryPriority, callLimit, confirmRequired, entryDevice, entryStatus, ownerUser, ownerDomain, sessionCount, errorInfo, lastUpdate, stat, subDomain, subGroup, subPortalStatus, subScope, subSite, subUser, subFirstname, subLastname, subLogin, subFullname, maxSms, lastDispatchTs);
        } catch (Exception e) {
            // The error is only printed; execution then falls through to return null.
            e.printStackTrace();
        }

        return null;
    }

    public String getDevice() {
        return device;
    }

    public String getDomain() {
        return domain;
    }

    public String getEntryOption() {
        return entryOption;
    }

    public String getHuntgroupName() {
        return huntgroupName;
    }

    /**
     * Equality uses id, subFullname and domain through null-safe Objects.equals. stat and
     * entryOption play no part, so changing them through the setters leaves equality unchanged.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof QueueAgent) {
            return Objects.equals(id, ((QueueAgent) obj).id) &&
                    Objects.equals(subFullname, ((QueueAgent) obj).subFullname) &&
                    Objects.equals(domain, ((QueueAgent) obj).domain);
        }

        return false;
    }

    public String getStat() {
        return stat;
    }

    public String getSubFullname() {
        return subFullname;
    }

    public String getId() {
        return id;
    }

    public String getSubGroup() {
        return subGroup;
    }

    public String getSubPortalStatus() {
        return subPortalStatus;
    }

    /**
     * Matches on id only, unlike equals. A null argument returns false. Otherwise equals is called
     * on the argument's id, so that id must be non-null.
     */
    public boolean isSameAgent(QueueAgent newAgent) {
        return newAgent != null && newAgent.id.equals(this.id);
    }

    /**
     * Changes entryOption in place without affecting equals or isSameAgent.
     */
    public void setEntryOption(String entryOption) {
        this.entryOption = entryOption;
    }

    /**
     * Mutates stat in place, so any holder of this instance, such as a CallQueue returning it from
     * getAgent, sees the change.
     */
    public void setStat(String stat) {
        this.stat = stat;
    }
}
