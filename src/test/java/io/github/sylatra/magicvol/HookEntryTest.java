/*
 * Loads the module through ModuleHost and checks its AudioService hooks: the music maximum goes
 * from 15 to 90 once, music indices are remapped through the saved table while other streams pass
 * through, a package other than android is ignored, and a failing stream hook is retried until it
 * gives up.
 */
package io.github.sylatra.magicvol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import io.github.sylatra.magicvol.feature.Constants;
import stubs.host.ModuleHost;

/** 经宿主替身按 java_init.list 加载 HookEntry，hook 由宿主经模块注册的 hooker 调用。*/
@RunWith(RobolectricTestRunner.class)
public class HookEntryTest {

    private Application app;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream stdout;

    @Before
    public void captureLog() {
        app = RuntimeEnvironment.getApplication();
        stdout = System.out;
        // The stub XposedModule logs to System.out, so the module's log lines land in out, where
        // count searches them; autoflush keeps out current.
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void restoreLog() {
        System.setOut(stdout);
    }

    private int count(String line) {
        String log = out.toString();
        int n = 0;
        // Each search restarts one character after the last hit, so overlapping hits count too.
        for (int i = log.indexOf(line); i >= 0; i = log.indexOf(line, i + 1)) n++;
        return n;
    }

    @Test
    public void loadPatchesMusicMaxOnceAndScalesIndexMax() throws Throwable {
        ModuleHost host = new ModuleHost(ModuleHost.SERVER_CLASSES);
        host.start();
        Object as = host.newAudioService(app);
        host.createStreamStates(as);
        // The second call checks that the maximum is not raised again.
        host.createStreamStates(as);
        assertEquals(90, host.maxStreamVolume(as, Constants.STREAM_MUSIC));
        // 900 is ten times the new maximum of 90, as AudioService index values carry a factor of
        // 10; stream 2 keeps 70, untouched.
        assertEquals(900, host.indexMax(as, Constants.STREAM_MUSIC));
        assertEquals(70, host.indexMax(as, 2));
        assertFalse(out.toString().contains("verify: media vss"));
    }

    @Test
    public void musicIndexIsRemappedThroughSavedTableOtherStreamsPassUntouched() throws Throwable {
        app.getSharedPreferences(Constants.PREFS, Context.MODE_PRIVATE).edit()
                .putInt(Constants.key(5), 60).commit();
        ModuleHost host = new ModuleHost(ModuleHost.SERVER_CLASSES);
        host.start();
        host.createStreamStates(host.newAudioService(app));
        host.setStreamVolumeIndexAS(Constants.STREAM_MUSIC, 45, true, Constants.STREAM_MUSIC);
        // 45 of 90 is step 5 (4.5 rounds up), step 5 now holds 60%, and round(90 × 0.60) = 54.
        assertEquals(54, host.lastNativeIndex());
        host.setStreamVolumeIndexAS(2, 45, true, 2);
        assertEquals(45, host.lastNativeIndex());
    }

    @Test
    public void packageOtherThanAndroidReturnsAtOnce() throws Throwable {
        ModuleHost host = new ModuleHost(ModuleHost.SERVER_CLASSES);
        // No hook is installed for this package, so the maximum stays 15; loading android later
        // patches the same service on its next createStreamStates.
        host.loadPackage("com.example");
        Object as = host.newAudioService(app);
        host.createStreamStates(as);
        assertEquals(15, host.maxStreamVolume(as, Constants.STREAM_MUSIC));
        host.loadPackage(Constants.PKG_ANDROID);
        host.createStreamStates(as);
        assertEquals(90, host.maxStreamVolume(as, Constants.STREAM_MUSIC));
    }

    @Test
    public void retryChainGivesUpAfterSixtyRunsAndLogsIt() throws Throwable {
        // 测试数据里的 AudioService 没有 createStreamStates，排在前面：stream hook 装不上
        new ModuleHost(new File("target/test-server-classes"), ModuleHost.SERVER_CLASSES).start();
        // Three failures are logged at start before any retry runs.
        assertEquals(3, count("hook createStreamStates failed"));
        ShadowLooper.idleMainLooper(29500, TimeUnit.MILLISECONDS);
        // 29.5 s at one retry per 500 ms gives 59 more failures, one short of the limit.
        assertEquals(3 + 59, count("hook createStreamStates failed"));
        assertFalse(out.toString().contains("give up stream hook"));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(1, count("give up stream hook after 60 retries"));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // After giving up no further retries run: the count stays at 3 + 60.
        assertEquals(3 + 60, count("hook createStreamStates failed"));
    }
}
