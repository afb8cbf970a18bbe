/*
 * Polls the RAID controller's command-line tool on a PeriodicExecutor built with a 10 s delay and
 * 60 s period, parses its physical drive table into a slot-indexed list of DiagnosticHdd entries,
 * and raises a disk-failure event when a drive's status worsens between two polls. Each interval
 * copies the current list into prevDriveStatus, runs "show" on controller 0, replaces driveStatus,
 * and then compares the two lists by index. Parsing has side effects: a UBad drive is set back to
 * good and "/c0 /fall import" is issued, and each rebuilding drive costs one more tool call to
 * read its progress.
 */
package com.meldavik.vms.hardware;

import com.google.common.collect.ImmutableList;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.eventing.api.SerenityEvent;
import com.meldavik.vms.serenity.types.DiagnosticHdd;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.HddStatusEnum;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.util.log.AlwaysLogger;
import com.meldavik.vms.util.threading.PeriodicExecutor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SuperMicroHardwareMonitor extends PeriodicExecutor {

    private static final Logger LOG = LoggerFactory.getLogger(SuperMicroHardwareMonitor.class);

    /**
     * Group 2 holds the drive rows under the "EID:Slt" header, from the first "digits:digits" row
     * up to the next line starting with '-'. The match must cover the whole output, so output
     * without such a table gives no drives.
     */
    private static final Pattern PHYSICAL_DRIVE_PATTERN = Pattern.compile("(.*-\\REID:Slt.*-\\R)(\\d+:\\d+ +.*?)(\\R-)(.*)",
            Pattern.DOTALL);

    /**
     * Matches one whole drive row. Group 1 is the enclosure number, group 2 the slot, group 3 the
     * state code and group 4 the model text before the final single-letter column.
     */
    private static final Pattern INDV_DEVICE_STATUS_PATTERN = Pattern.compile(
        "(\\d+):(\\d+) +\\d+ ([a-zA-Z]+) +[\\d|-] +\\d+.\\d+ [A-Z]+ +[A-Z]+ [A-Z]+ +[A-Z] + [A-Z] +\\d\\s*[A-Z0-9a-z]+ +([a-zA-Z| |\\-|\\d*]+) +[A-Z] *");

    /**
     * Group 1 is the progress value, a number or '-', that follows a "/cN/eN/sN" path in the
     * rebuild output. DOTALL lets it match across the whole response.
     */
    private static final Pattern DRIVE_REBUILD_STATUS_PATTERN = Pattern.compile(".*\\/c\\d\\/e\\d+\\/s\\d+ +(\\d+|-).*",
            Pattern.DOTALL);

    /**
     * Both values are passed to the executor in seconds: the first poll runs 10 s after start,
     * then every 60 s.
     */
    private static final long DELAY = 10L;
    private static final long PERIOD = 60L;

    /**
     * A fixed Windows install path. hasCliExe checks it, and every command launched here starts
     * with it.
     */
    private static final String MEGARAID_CLI = "C:\\Program Files (x86)\\MegaRAID Storage Manager\\StorCLI64.exe";

    private EventManager eventManager;

    /**
     * The list from the latest parse. It starts empty, so the first poll compares against nothing
     * and sends no events.
     */
    private ImmutableList<DiagnosticHdd> driveStatus = ImmutableList.of();
    private ImmutableList<DiagnosticHdd> prevDriveStatus = ImmutableList.of();

    // Only works for Controller 0, which is the primary one.
    private int enclosureId = 0;

    /**
     * Package-private, so it is only built from this package. It keeps the event manager to
     * publish failure events.
     */
    SuperMicroHardwareMonitor(EventManager eventManager) {
        super(DELAY, PERIOD, TimeUnit.SECONDS);
        this.eventManager = eventManager;
    }

    static boolean hasCliExe() {
        return Paths.get(MEGARAID_CLI).toFile().exists();
    }

    @Override
    protected void startUp() {
        LOG.debug("Starting super micro monitor");
    }

    @Override
    protected void onInterval() {
        LOG.debug("SuperMicroPoller onInterval start");

        // The snapshot is taken before refreshing. If running the tool fails, driveStatus keeps
        // its old value, prev and current are then the same list, and no event fires.
        prevDriveStatus = driveStatus;
        refreshDriveAttributes();

        sendDiskFailureEvents();
        LOG.debug("SuperMicroPoller onInterval end");
    }

    protected void sendDiskFailureEvents() {
        // Drives are compared by index between the previous and the current poll
        for (int i = 0; i < driveStatus.size() && i < prevDriveStatus.size(); i++) {
            // The id is the slot number as text, as set by parsePhysicalDrive or
            // createMissingDrive.
            String driveId = driveStatus.get(i).getId();

            // Every entry this class builds sets a status, so get() finds a value.
            HddStatusEnum newStatus = driveStatus.get(i).getStatus().get();
            HddStatusEnum oldStatus = prevDriveStatus.get(i).getStatus().get();

            // Only send an event if it has just failed.  If it is failed and it starts to "rebuild"
            // Don't send.  Only send if it was "rebuilding" or "OK", then set failed
            if (shouldStatusChangeSendEvent(newStatus, oldStatus)) {
                AlwaysLogger.log("Disk {} has failed", driveId);
                eventManager.addEvent(EventTopicEnum.INTERNAL_SERENITY, SerenityEvent.builder()
                        .situation(InternalSituationTypeEnum.HARDWARE_DISK_FAILURE)
                        .addProperties(EventPropertyKey.DISK_ID, driveId)
                        .build());
            }
        }
    }

    /**
     * Examples: OK to FAILED, OK to REBUILDING or OK to MISSING returns true, and REBUILDING to
     * FAILED returns true. REBUILDING to OK, FAILED to REBUILDING, MISSING to FAILED and any
     * unchanged status return false.
     */
    static boolean shouldStatusChangeSendEvent(HddStatusEnum newStatus, HddStatusEnum oldStatus) {
        if (newStatus != oldStatus) {
            LOG.debug("Status changed old [{}] new [{}]", oldStatus, newStatus);
            if (oldStatus == HddStatusEnum.OK
                    || (oldStatus == HddStatusEnum.REBUILDING && newStatus != HddStatusEnum.OK)) {
                return true;
            }
        }
        return false;
    }

    private void refreshDriveAttributes() {
        try {
            // Runs "<tool> /c0 show" and reads only its standard output.
            ProcessBuilder process = new ProcessBuilder(MEGARAID_CLI, AvagoCliCommandConstants.CONTROLLER, AvagoCliCommandConstants.SHOW);
            Process p = process.start();

            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = null;
            StringBuilder builder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                // The line breaks are restored as "\n" so the \R parts of PHYSICAL_DRIVE_PATTERN
                // still see the table's line structure.
                builder.append(line);
                builder.append("\n");
            }
            String cliOutput = builder.toString();
            driveStatus = parseMegaRaidCliOutput(cliOutput);
        } catch (IOException ex) {
            LOG.warn("Failed to run storcli:", ex);
        }
    }

    /**
     * Builds a list where position equals slot number. Gaps and trailing slots up to 15 are filled
     * with MISSING entries. Example: rows for slots 0, 1 and 3 give 0, 1, MISSING 2, 3, then
     * MISSING 4 to 15, so 16 entries. A row that fails to parse is skipped, and its slot is padded
     * as MISSING if a later slot appears.
     */
    protected ImmutableList<DiagnosticHdd> parseMegaRaidCliOutput(String cliOutput) {
        String physicalDrives = "";
        LOG.trace("CLI output: " + cliOutput);
        Matcher matcher = PHYSICAL_DRIVE_PATTERN.matcher(cliOutput);

        if (!matcher.matches()) {
            // No physical drive table in the output
            return ImmutableList.of();
        }
        physicalDrives = matcher.group(2);

        LOG.debug("Physical Drives:\n{}", physicalDrives);
        // The enclosure id comes from the first row and is used for every row's slot commands. It
        // is also kept for getEnclosureId.
        enclosureId = getEnclosureId(physicalDrives);
        ImmutableList.Builder<DiagnosticHdd> driveStatusBuilder = ImmutableList.builder();

        int index = 0;
        List<String> entries = Pattern.compile("\\R").splitAsStream(physicalDrives).collect(Collectors.toList());
        for (String entry : entries) {
            Optional<DiagnosticHdd> diagnosticHdd = parsePhysicalDrive(entry, enclosureId);
            if (diagnosticHdd.isPresent()) {
                // Rows are expected in ascending slot order. A lower slot after a higher one is
                // appended without padding.
                int driveIndex = Integer.parseInt(diagnosticHdd.get().getId());
                for (int i = index; i < driveIndex; i++) {
                    driveStatusBuilder.add(createMissingDrive(i));
                }
                index = driveIndex + 1;
                driveStatusBuilder.add(diagnosticHdd.get());
            } else {
                LOG.warn("CLI Drive line did not match pattern: " + entry);
            }
        }

        // Fill in any missing drives.
        for (int i = index; i < 16; i++) {
            // Pads through slot 15, so the list holds at least 16 entries. When the highest
            // reported slot is 15 or more, nothing is added.
            driveStatusBuilder.add(createMissingDrive(i));
        }

        return driveStatusBuilder.build();
    }

    /**
     * Group 2 always starts with digits followed by ':', so the substring is the first row's
     * enclosure number: "8:0 ..." gives 8.
     */
    protected static int getEnclosureId(String physicalDrivesCli) {
        String enclosureIdStr = physicalDrivesCli.substring(0, physicalDrivesCli.indexOf(':'));
        return Integer.parseInt(enclosureIdStr);
    }

    protected Optional<DiagnosticHdd> parsePhysicalDrive(String cliOutput, int enclosureId) {
        Matcher driveMatcher = INDV_DEVICE_STATUS_PATTERN.matcher(cliOutput);
        if (driveMatcher.matches()) {
            DiagnosticHdd.Builder hddStatusBuilder = DiagnosticHdd.builder();
            // This stays FAILED when the state code is not one of the AvagoDriveStatusEnum codes.
            HddStatusEnum hddStatusEnum = HddStatusEnum.FAILED;

            // Before processing state, get the slotId for later.
            String slotId = driveMatcher.group(2);

            Optional<AvagoDriveStatusEnum> avagoStatus = AvagoDriveStatusEnum.fromString(driveMatcher.group(3));
            if (avagoStatus.isPresent()) {
                hddStatusEnum = convertStatus(avagoStatus.get());
                try {
                    // This may launch tool commands. If one throws IOException, statusProgress is
                    // left unset but the entry is still returned.
                    hddStatusBuilder.statusProgress(processDriveState(avagoStatus.get(), slotId, enclosureId));
                } catch (IOException e) {
                    LOG.warn("Unable to run controller cli:", e);
                }
            }
            hddStatusBuilder.id(slotId);
            hddStatusBuilder.model(driveMatcher.group(4));
            hddStatusBuilder.status(hddStatusEnum);
            // ok is true only for an "Onln" drive, since that is the only code converted to OK.
            hddStatusBuilder.ok(hddStatusEnum == HddStatusEnum.OK);
            DiagnosticHdd hddStatus = hddStatusBuilder.build();
            return Optional.of(hddStatus);
        } else {
            LOG.warn("CLI Drive line did not match pattern: " + cliOutput);
        }
        return Optional.empty();
    }

    /**
     * A placeholder for a slot with no parsed row: status MISSING, empty model, not ok.
     */
    protected DiagnosticHdd createMissingDrive(int slotId) {
        DiagnosticHdd.Builder hddStatusBuilder = DiagnosticHdd.builder();
        hddStatusBuilder.id(String.valueOf(slotId));
        hddStatusBuilder.status(HddStatusEnum.MISSING);
        hddStatusBuilder.model("");
        hddStatusBuilder.ok(false);
        return hddStatusBuilder.build();
    }

    /**
     * Returns the rebuild percentage for "Rbld" drives and 0 otherwise. For "UBad" it starts
     * "<tool> /c0/eE/sS set good" and then "<tool> /c0 /fall import" without waiting for or
     * reading either. This poll still reports the drive as FAILED.
     */
    protected int processDriveState(AvagoDriveStatusEnum avagoStatus, String slotId, int enclosureId) throws IOException {
        int status = 0;
        if (avagoStatus.equals(AvagoDriveStatusEnum.UNCONFIGURED_BAD)) {
            LOG.info(avagoStatus.toString() + " drive detected. Setting drive " + slotId + " to good state");
            new ProcessBuilder(MEGARAID_CLI, getSlotParameter(slotId, enclosureId),
                    AvagoCliCommandConstants.SET, AvagoCliCommandConstants.GOOD).start();
            LOG.info("Importing all drives to the array");
            new ProcessBuilder(MEGARAID_CLI, AvagoCliCommandConstants.CONTROLLER,
                    AvagoCliCommandConstants.FALL, AvagoCliCommandConstants.IMPORT).start();
        } else if (avagoStatus.equals(AvagoDriveStatusEnum.REBUILD)) {
            status = getRebuildStatus(slotId, enclosureId);
        }

        return status;
    }

    /**
     * Runs "<tool> /c0/eE/sS show rebuild". A '-' maps to 100, a number is returned as is, and no
     * match or a launch failure returns 0.
     */
    protected int getRebuildStatus(String slotId, int enclosureId) {
        int rebuildStatus = 0;
        try {
            String cliOutput = runCmdGetResponse(MEGARAID_CLI, getSlotParameter(slotId, enclosureId),
                    AvagoCliCommandConstants.SHOW, AvagoCliCommandConstants.REBUILD);
            LOG.info("CLI rebuild output: " + cliOutput);
            Matcher matcher = DRIVE_REBUILD_STATUS_PATTERN.matcher(cliOutput);
            if (matcher.matches()) {
                // The value is either "-" (treated as complete) or a percentage.
                if (matcher.group(1).equals("-")) {
                    rebuildStatus = 100;
                } else {
                    rebuildStatus = Integer.parseInt(matcher.group(1));
                }

            } else {
                LOG.warn("Failed to find rebuild %");
            }
        } catch (IOException ex) {
            LOG.warn("Failed to run storcli for rebuild status:", ex);
        }

        return rebuildStatus;
    }

    /**
     * Starts "<tool> /c0 set alarm=<status>" without waiting. Only a failure to launch surfaces,
     * as IOException.
     */
    public void setAlarmState(String status) throws IOException {
        new ProcessBuilder(MEGARAID_CLI, AvagoCliCommandConstants.CONTROLLER,
                AvagoCliCommandConstants.SET, AvagoCliCommandConstants.ALARM + "=" + status).start();
    }

    /**
     * Only "Onln" maps to OK and "Rbld" to REBUILDING. Every other code maps to FAILED.
     */
    private HddStatusEnum convertStatus(AvagoDriveStatusEnum avagoStatus) {
        HddStatusEnum hddStatus = HddStatusEnum.FAILED;
        switch (avagoStatus) {
            case ONLINE:
                hddStatus = HddStatusEnum.OK;
                break;
            case OFFLINE:
                hddStatus = HddStatusEnum.FAILED;
                break;
            case REBUILD:
                hddStatus = HddStatusEnum.REBUILDING;
                break;
            case UNCONFIGURED_GOOD:
                hddStatus = HddStatusEnum.FAILED;
                break;
            case UNCONFIGURED_BAD:
                hddStatus = HddStatusEnum.FAILED;
                break;
            default:
                hddStatus = HddStatusEnum.FAILED;
                break;
        }

        return hddStatus;
    }

    protected String getSlotParameter(String slotId, int enclosureId) {
        // Example: slot "3" in enclosure 8 gives "/c0/e8/s3".
        String slotParameter = String.format("%1$s%2$s%3$d%4$s%5$s", AvagoCliCommandConstants.CONTROLLER,
                AvagoCliCommandConstants.ENCLOSURE, enclosureId, AvagoCliCommandConstants.SLOT, slotId);
        return slotParameter;
    }

    /**
     * Returns the list from the latest parse, which is empty before the first poll completes.
     */
    public ImmutableList<DiagnosticHdd> getDriveStatus() {
        return driveStatus;
    }

    public int getEnclosureId() {
        return enclosureId;
    }

    /**
     * Lines are joined with no separator, so the response becomes one line. The rebuild pattern
     * does not rely on line breaks.
     */
    protected String runCmdGetResponse(String... command) throws IOException {
        ProcessBuilder process = new ProcessBuilder(command);
        Process p = process.start();

        String line = null;
        BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
        StringBuilder builder = new StringBuilder();
        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }
        return builder.toString();
    }
}
