// Put before every rule script (ActionEngine.getGroovyHeader). Each ActionsHelper call is offered
// as a plain method that goes to the script's own helper, bound as "actions", so a script may write
// triggerRelay(relayId, true) as well as actions.triggerRelay(relayId, true). The event that fired
// the rule is bound as "event", the rule as "rule", the shared variables as "vars", this system's
// device id as "systemId" and a logger as "logger".
import java.time.ZonedDateTime
import com.meldavik.vms.serenity.types.NewEvent

void triggerPattern(String dataSourceId, String patternId) { actions.triggerPattern(dataSourceId, patternId) }

void stopPatterns(String dataSourceId) { actions.stopPatterns(dataSourceId) }

void triggerPreset(String dataSourceId, String presetId) { actions.triggerPreset(dataSourceId, presetId) }

void triggerPreset(String dataSourceId, int presetIndex) { actions.triggerPreset(dataSourceId, presetIndex) }

void triggerRelay(String relayId, boolean activate) { actions.triggerRelay(relayId, activate) }

void setBookmark(String dataSourceId, String monitor, String tag, ZonedDateTime time) { actions.setBookmark(dataSourceId, monitor, tag, time) }

void setBookmark(String dataSourceId, String description, ZonedDateTime time) { actions.setBookmark(dataSourceId, description, time) }

void sleep(int time) { actions.sleep(time) }

void sendEvent(NewEvent newEvent) { actions.sendEvent(newEvent) }

String getDataSourceIdByNumber(int number) { actions.getDataSourceIdByNumber(number) }

String getMonitorIdByNumber(int number) { actions.getMonitorIdByNumber(number) }

Set<String> getRelaysOnDevice(String deviceGroupId) { actions.getRelaysOnDevice(deviceGroupId) }

void sendDataSourceToMonitor(String dataSourceId, String monitorId, Integer tileNumber, ZonedDateTime duration) { actions.sendDataSourceToMonitor(dataSourceId, monitorId, tileNumber, duration) }

void lockClip(String guid, String title, String description, ZonedDateTime start, ZonedDateTime end) { actions.lockClip(guid, title, description, start, end) }

void sendEmail(String title, String content, Set<String> recipients) { actions.sendEmail(title, content, recipients) }

void sendSms(String message, Set<String> phoneNumbers) { actions.sendSms(message, phoneNumbers) }
