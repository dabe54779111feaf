/*
 * Stand-in（替身）for the libxposed API: the lifecycle callbacks and their parameters, with only
 * the members MagicVol calls. The host supplies the parameters.
 */
package io.github.libxposed.api;

public interface XposedModuleInterface {

    interface ModuleLoadedParam {
        boolean isSystemServer();

        String getProcessName();
    }

    interface SystemServerStartingParam {
        ClassLoader getClassLoader();
    }

    interface PackageLoadedParam {
        String getPackageName();
    }

    default void onModuleLoaded(ModuleLoadedParam param) {}

    default void onSystemServerStarting(SystemServerStartingParam param) {}

    default void onPackageLoaded(PackageLoadedParam param) {}
}
