/*
 * Example that plays the host (not a test; the default test run leaves it out). Started by
 *   mvn -B test -Dtest=HostExample -Dindex=45
 * it loads the module through ModuleHost, calls createStreamStates() and then
 * setStreamVolumeIndexAS(3, index, true, 3) through the hooks, and prints the results beside the
 * module's log lines. Percents saved in the app (pct_N) change the index that reaches the native
 * stand-in.
 */
package stubs.host;

import android.app.Application;
import android.content.Context;

import io.github.sylatra.magicvol.feature.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Throwable {
        int index = Integer.parseInt(System.getProperty("index", "45"));
        Application app = RuntimeEnvironment.getApplication();
        // debug_log 打开，模块的 INFO 日志也会打印
        app.getSharedPreferences(Constants.PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(Constants.KEY_DEBUG, true).commit();
        ModuleHost host = new ModuleHost(ModuleHost.SERVER_CLASSES);
        host.start();
        Object as = host.newAudioService(app);
        host.createStreamStates(as);
        host.setStreamVolumeIndexAS(Constants.STREAM_MUSIC, index, true, Constants.STREAM_MUSIC);
        System.out.println("MAX_STREAM_VOLUME[3] = " + host.maxStreamVolume(as, Constants.STREAM_MUSIC));
        System.out.println("music mIndexMax = " + host.indexMax(as, Constants.STREAM_MUSIC));
        System.out.println("index " + index + " reached native as " + host.lastNativeIndex());
    }
}
