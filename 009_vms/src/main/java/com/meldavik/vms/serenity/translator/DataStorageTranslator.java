package com.meldavik.vms.serenity.translator;

import com.meldavik.vms.serenity.types.DataStorage;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;

/**
 * Applies a data storage patch to the stored data storage.
 */
public final class DataStorageTranslator {

    private DataStorageTranslator() {
    }

    /**
     * Only the name can be patched; a name that is set but empty clears it.
     */
    public static void patchDataStorage(DataStorage.Patch patch, DataStorageInfo dataStorage) {
        if (patch.isNameSet()) {
            dataStorage.setName(patch.getName().orElseNull());
        }
    }
}
