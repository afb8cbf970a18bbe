package com.meldavik.vms.ds.migration;

import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DataStore;

import java.util.concurrent.ExecutorService;

/**
 * What the steps of one DigitalSENTRY migration share: the VideoXpert data store written to, the
 * DigitalSENTRY data store read from, the product information of the VideoXpert side and the
 * executor the file migration runs on. The migration main fills it as it connects.
 */
public class MigrationContext {

    public DataStore vxDataStore;

    public DataStore dsDataStore;

    public ProductInformation vxProductInfo;

    public ExecutorService executor;
}
