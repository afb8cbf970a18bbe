/*
 * Starts the service through a shared runtime entry point, using a library directory and logback
 * config relative to the working directory.
 */
package com.meldavik.vms.vxs.application;

import com.meldavik.vms.serviceruntime.IdeRuntimeUtil;

import java.nio.file.Paths;

public class VxSMain {

    private VxSMain() {

    }

    public static void main(String[] args) throws Exception {
        IdeRuntimeUtil.sharedMain(Paths.get("../libs"), Paths.get("../logback-test.xml"));
    }
}
