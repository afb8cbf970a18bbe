/*
 * Passes cluster events about failed device assignments to AssignmentControllerImpl. An added
 * entry makes this node take over the device, using its recorder and data storage ids, and a
 * removed key makes it give the device up. Modifications are ignored, and an add without a value
 * does nothing.
 */
package com.meldavik.vms.failover;

import com.meldavik.vms.assignment.AssignmentControllerImpl;
import com.meldavik.vms.cluster.api.Listener;
import com.meldavik.vms.failover.types.FailedDeviceAssignment;

import java.util.Optional;

class FailedDeviceAssignmentListener implements Listener<FailedDeviceAssignment> {

    private AssignmentControllerImpl assignmentController;

    FailedDeviceAssignmentListener(AssignmentControllerImpl assignmentController) {
        this.assignmentController = assignmentController;
    }

    @Override
    public void onAdd(String key, Optional<FailedDeviceAssignment> value) throws Exception {
        if (value.isPresent()) {
            FailedDeviceAssignment failed = value.get();
            assignmentController.onAssumeResponsibility(failed.getId(), failed.getRecorderId(), failed.getDataStorageId());
        }
    }

    @Override
    public void onModify(String key, Optional<FailedDeviceAssignment> newValue) throws Exception {
        // no-op
    }

    @Override
    public void onRemove(String key, Optional<FailedDeviceAssignment> value) throws Exception {
        // Uses only the key, so removal works even when the old value is empty.
        assignmentController.onRelinquishResponsibility(key);
    }

}
