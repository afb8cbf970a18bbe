package com.meldavik.vms.serviceruntime;

import java.lang.reflect.Field;
import java.nio.file.Path;

public class IdeRuntimeUtil
{
    private IdeRuntimeUtil()
    {
    }

    /**
     * Sets the logback config and library path before the runtime starts, so both must be in place
     * before any service is created.
     */
    public static void sharedMain(Path javaLibraryPath, Path loggerConfigPath) throws Exception
    {

        setupPreMain(javaLibraryPath, loggerConfigPath);

        ServiceRuntime.initRuntimeIfNeeded();
    }

    public static void setupPreMain(Path javaLibraryPath, Path loggerConfigPath) throws NoSuchFieldException, IllegalAccessException
    {
        System.setProperty("logback.configurationFile", loggerConfigPath.toAbsolutePath().normalize().toString());

        // Hack: java.library.path is only read once per JVM. Clearing the cached
        // sys_paths makes the class loader read the new value so dll's are loaded correctly

        System.setProperty("java.library.path", javaLibraryPath.toAbsolutePath().normalize().toString());

        // Any failure here, including a field that does not exist on this JVM, is ignored, leaving
        // the old library path in effect.
        try
        {
            Field sysPaths = ClassLoader.class.getDeclaredField("sys_paths");

            sysPaths.setAccessible(true);
            // Passing null as the target works because sys_paths is static; the next native
            // library load rebuilds it from java.library.path.
            sysPaths.set(null, null);

        }
        catch (Throwable ignored)
        {
        }
    }
}
