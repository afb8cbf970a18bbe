package com.meldavik.vms.pelcotools.reporting;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.google.protobuf.StringValue;
import com.meldavik.vms.pelcotools.grpc.ScheduleInfo;

import org.junit.jupiter.api.Test;

/**
 * A scheduled report's SMB export location is accepted with the share's credentials and
 * refused with a wrong password. Needs the SMB share of VMS_TEST_SMB_SHARE (UNC form, \\host\share)
 * with VMS_TEST_SMB_USER / VMS_TEST_SMB_PASSWORD; skipped when it is not set.
 */
class ReportExportServiceTest {

    private static final String SHARE = System.getenv("VMS_TEST_SMB_SHARE");

    private static ScheduleInfo schedule(String password) {
        return ScheduleInfo.newBuilder().setRecurType(ScheduleInfo.RecurType.WEEKLY).addRecur(1)
                .setExportPath(StringValue.of(SHARE))
                .setNetworkUsername(StringValue.of(System.getenv("VMS_TEST_SMB_USER")))
                .setNetworkPassword(StringValue.of(password)).setValidateCreds(true).build();
    }

    @Test
    void shareIsAValidExportLocationOnlyWithItsCredentials() {
        assumeTrue(SHARE != null, "VMS_TEST_SMB_SHARE not set");
        ReportExportService exports = new ReportExportService();
        assertTrue(exports.validateExportCredentials(schedule(System.getenv("VMS_TEST_SMB_PASSWORD"))));
        assertFalse(exports.validateExportCredentials(schedule("not-the-password")));
    }
}
