/*
 * Read-only description of the running product: model, name, version, device id and which of seven
 * product types it is.
 */
package com.meldavik.vms.business.api;

public interface ProductInformation {

    public enum ProductType {
        VXS,
        MG,
        VXPRO,
        VXCORE,
        FAKE_CAMERA,
        VXANALYTICS,
        ELEVATE;

    }

    public String getModelName();

    public String getName();

    public ProductType getProductType();

    public String getVersion();

    public String getDeviceId();
}
