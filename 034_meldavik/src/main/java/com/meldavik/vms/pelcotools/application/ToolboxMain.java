/*
 * Starts the service through the shared IDE runtime entry point, passing library and logback paths
 * resolved against the working directory.
 */
package com.meldavik.vms.pelcotools.application;

import com.meldavik.vms.serviceruntime.IdeRuntimeUtil;

import java.nio.file.Paths;

public class ToolboxMain {

    private ToolboxMain() {
    }

    public static void main(String args[]) throws Exception {
        IdeRuntimeUtil.sharedMain(Paths.get("../libs"), Paths.get("../logback-test.xml"));
    }
}
