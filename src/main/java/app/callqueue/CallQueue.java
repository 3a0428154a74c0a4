/*
 * Models one call queue read from a JSON response, and may also hold the current agent's entry as
 * a QueueAgent. fromJson is the main entry point. It reads each known key and uses an empty
 * string, false or 0 when a key is absent. It then picks the constructor with or without an agent,
 * depending on whether an "agent" key exists. Limits and counts stay as raw strings, while the
 * auto-logout flag and the available-agent count are parsed. equals and hashCode rest on id, name
 * and domain, and isSameQueue narrows that to id alone.
 */
package app.callqueue;

import app.json.JsonResponse;
import app.util.AppLog;

import java.io.Serializable;
import java.util.Objects;

public class CallQueue implements Serializable {

    /**
     * Part of the equality key with name and domain. It is an empty string when built by the
     * no-arg constructor or when fromJson finds no "id" key.
     */
    private String id;

    private String name;

    private String domain;

    private String description;

    private String defaultUser;

    private String queueOption;

    /**
     * Like most settings here, this is kept as the raw JSON string with no numeric parsing.
     */
    private String maxTime;

    private String waitLimit;

    private String lengthLimit;

    private String agentRequired;

    private String callbackMaxHours;

    private String queuedCallCount;

    private String agentCount;

    private String huntgroupOption;

    private String connectTo;

    private String runStats;

    private String string1st;

    private String stringInc;

    /**
     * Null unless fromJson found an "agent" key. Even then it is null if QueueAgent.fromJson
     * failed, because that method returns null on error.
     */
    private QueueAgent agent;

    /**
     * Parsed from "auto_logout". It stays false when the key is absent or its value cannot be
     * read.
     */
    private boolean autoLogout;

    /**
     * Read with getInt, so a value getInt rejects throws inside fromJson and the whole queue falls
     * back to the empty instance.
     */
    private int agentAvailableCount;

    /**
     * Builds a queue without an agent, so agent stays null. autoLogout comes before
     * agentAvailableCount in the parameter list.
     */
    public CallQueue(String id, String name, String domain, String description, String defaultUser, String queueOption, String maxTime, String waitLimit, String lengthLimit, String agentRequired, String callbackMaxHours, String queuedCallCount, String agentCount, String huntgroupOption, String connectTo, String runStats, String string1st, String stringInc, boolean autoLogout, int agentAvailableCount) {
        this.id = id;
        this.name = name;
        this.domain = domain;
        this.description = description;
        this.defaultUser = defaultUser;
        this.queueOption = queueOption;
        this.maxTime = maxTime;
        this.waitLimit = waitLimit;
        this.lengthLimit = lengthLimit;
        this.agentRequired = agentRequired;
        this.callbackMaxHours = callbackMaxHours;
        this.queuedCallCount = queuedCallCount;
        this.agentCount = agentCount;
        this.huntgroupOption = huntgroupOption;
        this.connectTo = connectTo;
        this.runStats = runStats;
        this.string1st = string1st;
        this.stringInc = stringInc;
        this.agentAvailableCount = agentAvailableCount;
        this.autoLogout = autoLogout;

    }

    /**
     * Placeholder returned for null or unparseable input. Its id is an empty string and every
     * other reference field is null, so getters may return null here but return an empty string on
     * a parsed queue.
     */
    public CallQueue() {
        this.id = "";
    }


    /**
     * Never returns null: null input, or any exception while parsing, yields the no-arg instance.
     * Each string field is read only when its key exists, so a missing key gives an empty string
     * rather than null.
     */
    public static CallQueue fromJson(JsonResponse queueObject) {
        if (queueObject == null) return new CallQueue();

        try {
            // Logs the raw object first, so it is recorded even when a read below throws.
            AppLog.debug("MyQueue", "Raw json: " + queueObject);


            String id = "";
            if(queueObject.has("id")) id = queueObject.getString("id");

            String name = "";
            if (queueObject.has("queue_name")) name = queueObject.getString("queue_name");

            String domain = "";
            if (queueObject.has("domain")) domain = queueObject.getString("domain");

            String description = "";
            if(queueObject.has("description")) description = queueObject.getString("description");

            String defaultUser = "";
            if(queueObject.has("default_user")) defaultUser = queueObject.getString("default_user");

            String queueOption = "";
            if(queueObject.has("queue_option")) queueOption = queueObject.getString("queue_option");

            String maxTime = "";
            if(queueObject.has("max_time")) maxTime = queueObject.getString("max_time");

            String waitLimit = "";
            if(queueObject.has("wait_limit")) waitLimit = queueObject.getString("wait_limit");

            String lengthLimit = "";
            if(queueObject.has("length_limit")) lengthLimit = queueObject.getString("length_limit");

            String agentRequired = "";
            if(queueObject.has("agent_required")) agentRequired = queueObject.getString("agent_required");

            String callbackMaxHours = "";
            if(queueObject.has("callback_max_hours")) callbackMaxHours = queueObject.getString("callback_max_hours");

            String queuedCallCount = "";
            if(queueObject.has("queuedcall_count")) queuedCallCount = queueObject.getString("queuedcall_count");

            String agentCount = "";
            if(queueObject.has("agent_count")) agentCount = queueObject.getString("agent_count");

            String huntgroupOption = "";
            if(queueObject.has("huntgroup_option")) huntgroupOption = queueObject.getString("huntgroup_option");

            String connectTo = "";
            if(queueObject.has("connect_to")) connectTo = queueObject.getString("connect_to");

            String runStats = "";
            if(queueObject.has("run_stats")) runStats = queueObject.getString("run_stats");

            String string1st = "";
            // The keys are read with exactly the spelling shown ("sring_1st", "sring_inc"). A
            // response using any other spelling leaves both fields empty.
            if(queueObject.has("sring_1st")) string1st = queueObject.getString("sring_1st");

            String stringInc = "";
            if(queueObject.has("sring_inc")) stringInc = queueObject.getString("sring_inc");

            // auto_logout may arrive as "yes" or as the number 1
            boolean autoLogout = false;
            // The nested try stops a bad auto_logout value from aborting the whole parse; the
            // exception is swallowed and autoLogout stays false. A value of "yes" short-circuits
            // before getInt. Any other value goes on to getInt, and if that throws, the flag stays
            // false.
            try {
                if (queueObject.has("auto_logout")) {
                    autoLogout = "yes".equals(queueObject.getString("auto_logout")) || queueObject.getInt("auto_logout") == 1;
                }
            } catch (Exception ignored) {}

            int agentAvailableCount = 0;
            // Unlike auto_logout, this read is not guarded. A value getInt rejects reaches the
            // outer catch and discards everything parsed so far.
            if(queueObject.has("agent_available_count")) agentAvailableCount = queueObject.getInt("agent_available_count");

            // Key presence chooses the constructor: with "agent", the nested object is parsed and
            // attached; without it, agent stays null.
            if(queueObject.has("agent")) {
                QueueAgent agent = QueueAgent.fromJson(queueObject.getJsonObject("agent"));
                return new CallQueue(id, name, domain, description, defaultUser, queueOption, maxTime, waitLimit, lengthLimit, agentRequired, callbackMaxHours, queuedCallCount, agentCount, huntgroupOption, connectTo, runStats, string1st, stringInc, autoLogout, agentAvailableCount, agent);
            }
            return new CallQueue(id, name, domain, description, defaultUser, queueOption, maxTime, waitLimit, lengthLimit, agentRequired, callbackMaxHours, queuedCallCount, agentCount, huntgroupOption, connectTo, runStats, string1st, stringInc, autoLogout, agentAvailableCount);
        } catch (Exception e) {
            // The failure is only printed. The method then returns the empty instance below
            // instead of throwing.
            e.printStackTrace();
        }

        return new CallQueue();
    }

    public String getAgentCount() {
        return agentCount;
    }

    public String getAgentRequired() {
        return agentRequired;
    }

    public int getAgentAvailableCount() {
        return agentAvailableCount;
    }

    public String getCallbackMaxHours() {
        return callbackMaxHours;
    }

    public String getConnectTo() {
        return connectTo;
    }

    /**
     * Compares id, name and domain with null-safe Objects.equals. Counts, limits and the agent
     * play no part, so a refreshed copy of the same queue with new counts still equals the old
     * one.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof CallQueue) {
            return Objects.equals(id, ((CallQueue) obj).id) &&
                    Objects.equals(name, ((CallQueue) obj).name) &&
                    Objects.equals(domain, ((CallQueue) obj).domain);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields used by equals, so the two stay consistent in hash-based
        // collections.
        return Objects.hash(id, name, domain);
    }

    public String getDefaultUser() {
        return defaultUser;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDomain() {
        return domain;
    }

    public String getHuntgroupOption() {
        return huntgroupOption;
    }

    public String getLengthLimit() {
        return lengthLimit;
    }

    public String getMaxTime() {
        return maxTime;
    }

    public String getQueueOption() {
        return queueOption;
    }

    public String getQueuedCallCount() {
        return queuedCallCount;
    }

    public String getRunStats() {
        return runStats;
    }

    public String getString1st() {
        return string1st;
    }

    public String getStringInc() {
        return stringInc;
    }

    public QueueAgent getAgent() {
        return agent;
    }

    public String getWaitLimit() {
        return waitLimit;
    }

    public boolean isAutoLogout() {
        return autoLogout;
    }

    @Override
    public String toString() {
        // Prints each field on its own line, with a null field shown as the text null. id and
        // agent are left out, and the last two lines print autoLogout and agentAvailableCount
        // directly.
        String info = "Name: " + (name != null ? name + "\n" : "null\n") +
                "Domain: " + (domain != null ? domain + "\n" : "null\n") +
                "Description: " + (description != null ? description + "\n" : "null\n") +
                "Default User: " + (defaultUser != null ? defaultUser + "\n" : "null\n") +
                "Queue Option: " + (queueOption != null ? queueOption + "\n" : "null\n") +
                "Max Time: " + (maxTime != null ? maxTime + "\n" : "null\n") +
                "Wait Limit: " + (waitLimit != null ? waitLimit + "\n" : "null\n") +
                "Length Limit: " + (lengthLimit != null ? lengthLimit + "\n" : "null\n") +
                "Agent Required: " + (agentRequired != null ? agentRequired + "\n" : "null\n") +
                "Callback Max Hours: " + (callbackMaxHours != null ? callbackMaxHours + "\n" : "null\n") +
                "Queued Call Count: " + (queuedCallCount != null ? queuedCallCount + "\n" : "null\n") +
                "Agent Count: " + (agentCount != null ? agentCount + "\n" : "null\n") +
                "Hunt Group Option: " + (huntgroupOption != null ? huntgroupOption + "\n" : "null\n") +
                "Connect to: " + (connectTo != null ? connectTo + "\n" : "null\n") +
                "Run stats: " + (runStats != null ? runStats + "\n" : "null\n") +
                "String 1st: " + (string1st != null ? string1st + "\n" : "null\n") +
                "String Inc: " + (stringInc != null ? stringInc + "\n" : "null\n") +
                "Auto logout: " + autoLogout +
                "\nAgents available: " + agentAvailableCount;

        return info;
    }

    /**
     * Matches on id alone, so queues that differ in name or domain still match here even though
     * equals returns false. A null argument returns false. Otherwise the argument's id is
     * dereferenced, so it must be non-null.
     */
    public boolean isSameQueue(CallQueue newDaqObject) {
        return newDaqObject != null && newDaqObject.id.equals(this.id);
    }

    /**
     * Same as the agent-less constructor, but it also stores the parsed QueueAgent. fromJson calls
     * it only when the JSON has an "agent" key.
     */
    public CallQueue(String id, String name, String domain, String description, String defaultUser, String queueOption, String maxTime, String waitLimit, String lengthLimit, String agentRequired, String callbackMaxHours, String queuedCallCount, String agentCount, String huntgroupOption, String connectTo, String runStats, String string1st, String stringInc, boolean autoLogout, int agentAvailableCount, QueueAgent agentObject) {
        this.id = id;
        this.name = name;
        this.domain = domain;
        this.description = description;
        this.defaultUser = defaultUser;
        this.queueOption = queueOption;
        this.maxTime = maxTime;
        this.waitLimit = waitLimit;
        this.lengthLimit = lengthLimit;
        this.agentRequired = agentRequired;
        this.callbackMaxHours = callbackMaxHours;
        this.queuedCallCount = queuedCallCount;
        this.agentCount = agentCount;
        this.huntgroupOption = huntgroupOption;
        this.connectTo = connectTo;
        this.runStats = runStats;
        this.string1st = string1st;
        this.stringInc = stringInc;
        this.autoLogout = autoLogout;
        this.agent = agentObject;
        this.agentAvailableCount = agentAvailableCount;
    }
}
