/*
 * Extends the media volume range inside system_server by hooking two framework methods, each at
 * most once. The AudioService.createStreamStates hook raises the music entry of the static
 * MAX_STREAM_VOLUME array before the original method runs. After it runs, the hook checks the
 * music stream state's mIndexMax. The AudioSystem.setStreamVolumeIndexAS hook rewrites the music
 * index through Scale.remap before it reaches the native layer. Each lifecycle callback calls both
 * idempotent installers, and a hook that is still missing is retried on the main looper every 500
 * ms, up to 60 times. sServerLoader is set when system_server starts and is the first loader tried
 * for AudioService.
 */
package io.github.sylatra.magicvol;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import io.github.sylatra.magicvol.feature.Constants;
import io.github.sylatra.magicvol.feature.Logs;
import io.github.sylatra.magicvol.feature.Scale;
import io.github.sylatra.magicvol.feature.VolumeSettings;
import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * libxposed 模块入口：在 system_server 里 hook AudioService.createStreamStates 与
 * AudioSystem.setStreamVolumeIndexAS，扩展媒体音量的档位。
 */
public class HookEntry extends XposedModule {

    private static final String TAG = "MagicVol";
    private static final String CLS_AUDIO_SERVICE = "com.android.server.audio.AudioService";

    /** system_server 的 ClassLoader，优先用它加载 AudioService */
    private static volatile ClassLoader sServerLoader;
    /** AudioService scale hook 是否已安装 */
    private static volatile boolean sStreamHooked;

    /** Native 层 setStreamVolumeIndexAS hook 是否已安装 */
    private static volatile boolean sNativeHooked;

    /** 重试相关 */
    private static final long RETRY_DELAY_MS = 500L;
    /**
     * With RETRY_DELAY_MS at 500, 60 runs cover roughly 30 seconds after the first post.
     */
    private static final int MAX_RETRY = 60;
    /**
     * Counted across all retry chains and never reset; findServerClass also reads it to limit its
     * warning.
     */
    private static volatile int sRetries;
    /**
     * Keeps at most one retry chain pending, because all three callbacks call scheduleRetry.
     */
    private static volatile boolean sRetryScheduled;

    @Override
    public void onModuleLoaded(XposedModuleInterface.ModuleLoadedParam param) {
        // 把 Logs 的输出转接到 Xposed 框架日志
        Logs.install(new Logs.Sink() {
            @Override public void log(int level, String tag, String msg, Throwable t) {
                // Uses the Throwable overload only when there is a Throwable, so plain messages
                // are logged without a null stack.
                if (t != null) HookEntry.this.log(level, tag, msg, t);
                else HookEntry.this.log(level, tag, msg);
            }
        });
        info("module loaded, systemServer=" + param.isSystemServer()
                + " process=" + param.getProcessName());
        // 在 system_server 里先尝试装一次，装不上的交给 retry
        if (param.isSystemServer()) {
            // At this point sServerLoader may still be null, so ensureStreamHook falls back to
            // probing every candidate loader.
            ensureStreamHook();
            ensureNativeHook();
            scheduleRetry();
        }
    }

    @Override
    public void onSystemServerStarting(XposedModuleInterface.SystemServerStartingParam param) {
        try {
            // Stored before ensureStreamHook runs, so this loader is the first one tried for
            // AudioService.
            sServerLoader = param.getClassLoader();
            info("system server starting, loader=" + describeLoader(sServerLoader));
            ensureNativeHook();
            ensureStreamHook();
            scheduleRetry();
        } catch (Throwable t) {
            log(Log.ERROR, TAG, "onSystemServerStarting failed", t);
        }
    }

    @Override
    public void onPackageLoaded(XposedModuleInterface.PackageLoadedParam param) {
        try {
            // Only the framework package "android" matters here; every other package returns at
            // once.
            if (!Constants.PKG_ANDROID.equals(param.getPackageName())) return;
            // framework 包加载时再尝试安装 hook，失败就走 retry
            ensureNativeHook();
            ensureStreamHook();
            scheduleRetry();
        } catch (Throwable t) {
            log(Log.ERROR, TAG, "onPackageLoaded(" + param.getPackageName() + ") failed", t);
        }
    }

    /**
     * Hook `AudioService.createStreamStates()`：进入时改 MAX_STREAM_VOLUME[STREAM_MUSIC]，
     * 方法走完后 log verify。
     *
     * @return true 表示已经装好；false 表示这轮没找到 AudioService（留给 retry）。
     */
    private boolean ensureStreamHook() {
        // The flag is set only after hook() succeeds, so repeated calls from callbacks and retries
        // skip work and never install the hook twice.
        if (sStreamHooked) return true;

        Class<?> asClass = null;
        ClassLoader loader = sServerLoader;
        if (loader != null) {
            try {
                // initialize=false resolves the class without running its static initializers. A
                // failure here falls through to the wider search below.
                asClass = Class.forName(CLS_AUDIO_SERVICE, false, loader);
                info("resolved " + CLS_AUDIO_SERVICE
                        + " via system server loader (" + describeLoader(loader) + ")");
            } catch (Throwable ignored) {
                // 这个 loader 没加载到，让下面 fallback 枚举所有候选
            }
        }
        if (asClass == null) asClass = findServerClass(CLS_AUDIO_SERVICE);
        if (asClass == null) return false;

        try {
            Method m = asClass.getDeclaredMethod("createStreamStates");
            hook(m).setId("magicvol-stream-steps")
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(new XposedInterface.Hooker() {
                        @Override
                        public Object intercept(XposedInterface.Chain chain) throws Throwable {
                            // Must run before proceed(), because the original method reads
                            // MAX_STREAM_VOLUME while it builds the stream states. A patch failure
                            // is logged, and the original method still runs.
                            try { patchScale(chain.getThisObject()); }
                            catch (Throwable t) { log(Log.ERROR, TAG, "patch scale failed", t); }
                            Object result = chain.proceed();
                            // Runs after proceed(), because mStreamStates is only filled in by the
                            // original method.
                            try { verifyScale(chain.getThisObject()); }
                            catch (Throwable t) { log(Log.WARN, TAG, "verify scale failed", t); }
                            return result;
                        }
                    });
            sStreamHooked = true;
            info("hooked AudioService.createStreamStates");
            return true;
        } catch (Throwable t) {
            // hook 本身失败（NoSuchMethod 等）
            log(Log.ERROR, TAG, "hook createStreamStates failed", t);
            return false;
        }
    }

    /**
     * 安装 `AudioSystem.setStreamVolumeIndexAS(int streamType, int index, boolean hasPlayback, int streamTypeAS)` hook。
     *
     * 行为：当 streamType == MUSIC 时用 Scale.remap 换算 index，结果不同就以新 index 调用原方法。
     * hook 安装成功之前一律视为失败，下次 retry。
     */
    private boolean ensureNativeHook() {
        if (sNativeHooked) return true;
        try {
            // AudioSystem is a framework class, so the module's own loader is used to resolve it.
            Class<?> audioSystemClass = Class.forName("android.media.AudioSystem", false,
                    HookEntry.class.getClassLoader());
            Method m = audioSystemClass.getDeclaredMethod(
                    "setStreamVolumeIndexAS",
                    int.class, int.class, boolean.class, int.class);
            hook(m).setId("magicvol-native-index")
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(new XposedInterface.Hooker() {
                        @Override
                        public Object intercept(XposedInterface.Chain chain) throws Throwable {
                            try {
                                // Only the music stream is remapped; every other stream reaches
                                // the original call with its arguments untouched.
                                if ((int) chain.getArg(0) == AudioManager.STREAM_MUSIC) {
                                    int idx = (int) chain.getArg(1);
                                    int remapped = Scale.remap(idx);
                                    // When remap returns the same index, no argument copy is made
                                    // and the call falls through to the plain proceed() below.
                                    if (remapped != idx) {
                                        // Copies all four arguments so that only the index
                                        // changes; streamType, hasPlayback and streamTypeAS pass
                                        // through as they are.
                                        Object[] args = chain.getArgs().toArray();
                                        args[1] = remapped;
                                        return chain.proceed(args);
                                    }
                                }
                            } catch (Throwable t) {
                                // Any failure in the remap falls through to proceed() with the
                                // original arguments, so the volume change still reaches the
                                // native layer.
                                log(Log.ERROR, TAG, "remap failed", t);
                            }
                            return chain.proceed();
                        }
                    });
            sNativeHooked = true;
            info("hooked AudioSystem.setStreamVolumeIndexAS");
            return true;
        } catch (Throwable t) {
            // 类或方法签名跟当前 Android 版本对不上 → 下次再试
            log(Log.ERROR, TAG, "hook native index failed", t);
            return false;
        }
    }

    /** 主动重试节流，限总次数，避免死循环占 CPU。 */
    private void scheduleRetry() {
        // A chain already posted will keep retrying by itself, so a second one is not started.
        if (sRetryScheduled) return;
        if (sStreamHooked && sNativeHooked) return;
        sRetryScheduled = true;
        try {
            // The Runnable reposts itself through this same handler until both hooks are installed
            // or the limit is reached.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Each run counts once, whether or not it installs anything.
                    sRetries++;
                    if (!sNativeHooked) ensureNativeHook();
                    if (!sStreamHooked) ensureStreamHook();
                    // && binds tighter than ||, so the chain stops when both hooks are in or when
                    // sRetries reaches MAX_RETRY. Clearing the flag lets a later callback start a
                    // new chain. Since sRetries is not reset, that chain stops after one run: for
                    // example, 60 becomes 61, which is still at least MAX_RETRY.
                    if (sStreamHooked && sNativeHooked || sRetries >= MAX_RETRY) {
                        sRetryScheduled = false;
                        // Only a missing stream hook is reported here; each failed native attempt
                        // was already logged by ensureNativeHook.
                        if (!sStreamHooked) {
                            log(Log.ERROR, TAG, "give up stream hook after "
                                    + sRetries + " retries (AudioService 仍不可见)");
                        }
                        return;
                    }
                    handler.postDelayed(this, RETRY_DELAY_MS);
                }
            }, RETRY_DELAY_MS);
        } catch (Throwable t) {
            // Cleared so that a later callback can try to schedule the chain again.
            sRetryScheduled = false;
            log(Log.WARN, TAG, "schedule retry failed: " + t);
        }
    }

    /**
     * 按常见 ClassLoader 顺序 probe className。
     *
     * 顺序：
     *   1. sServerLoader
     *   2. module 自身 loader
     *   3. system class loader
     *   4. Thread.currentThread().contextClassLoader
     *   5. ActivityThread 的 Context 里能拿到的 loader（通过反射加 try/catch）
     * 每个 loader 连同其 parent 链一起加入候选。
     */
    private Class<?> findServerClass(String className) {
        // The list is ordered by priority and holds each loader once, compared by reference.
        List<ClassLoader> allCandidates = new ArrayList<>();
        // 1. server loader
        collectChain(allCandidates, sServerLoader);
        // 2. module loader
        collectChain(allCandidates, HookEntry.class.getClassLoader());
        // 3. system class loader
        collectChain(allCandidates, ClassLoader.getSystemClassLoader());
        // 4. thread ccl
        try {
            collectChain(allCandidates, Thread.currentThread().getContextClassLoader());
        } catch (Throwable ignored) {}
        // 5. ActivityThread Context loader（反射，失败忽略）
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread", false,
                    HookEntry.class.getClassLoader());
            Object activityThread = activityThreadClass.getDeclaredMethod("currentActivityThread").invoke(null);
            if (activityThread != null) {
                // Tries both accessors, and each Context that is found adds its loader chain. A
                // failure in one accessor does not skip the other.
                for (String m : new String[]{"getSystemContext", "getApplication"}) {
                    try {
                        Object ctx = activityThreadClass.getDeclaredMethod(m).invoke(activityThread);
                        if (ctx instanceof Context) {
                            collectChain(allCandidates, ((Context) ctx).getClassLoader());
                        }
                    } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}

        // The first loader that resolves the class wins; the index i in the log matches the
        // numbering in describeCandidates.
        for (int i = 0; i < allCandidates.size(); i++) {
            ClassLoader cl = allCandidates.get(i);
            try {
                Class<?> klass = Class.forName(className, false, cl);
                info("resolved " + className + " via loader#" + i + " (" + describeLoader(cl) + ")");
                return klass;
            } catch (Throwable ignored) {}
        }
        // The warning appears only for the initial attempts (sRetries 0) and the first retry (1),
        // so up to 60 failed retries do not flood the log.
        if (sRetries < 2) {
            log(Log.WARN, TAG, "cannot resolve " + className + " yet, candidates="
                    + describeCandidates(allCandidates));
        }
        return null;
    }

    /** 展开 loader 自身的 parent 链加入 list，已存在的引用去重。 */
    private static void collectChain(List<ClassLoader> list, ClassLoader cl) {
        // Walks up to the root loader, whose parent is null. A loader already in the list is
        // skipped, but its parents are still walked.
        while (cl != null) {
            boolean dup = false;
            for (ClassLoader a : list) {
                if (a == cl) { dup = true; break; }
            }
            if (!dup) list.add(cl);
            cl = cl.getParent();
        }
    }

    private static String describeLoader(ClassLoader cl) {
        // identityHashCode tells apart different loader instances of the same class.
        return cl.getClass().getSimpleName() + "@"
                + Integer.toHexString(System.identityHashCode(cl));
    }

    private static String describeCandidates(List<ClassLoader> list) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append(i).append('=').append(describeLoader(list.get(i)));
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * 改 MAX_STREAM_VOLUME[MUSIC]，在 createStreamStates() 原方法执行前调用，
     * 使其读到的是新上限。只改一次。
     */
    private void patchScale(Object audioServiceInstance) throws Throwable {
        // Runs on every call, even once the scale is patched, so the settings context is attached
        // on each createStreamStates call.
        attachSettingsContext(audioServiceInstance);

        // On later calls the array already holds the raised value; patching again would treat that
        // value as the original and raise it further.
        if (Scale.patched()) return;
        Class<?> klass = audioServiceInstance.getClass();
        Field f = findField(klass, "MAX_STREAM_VOLUME");
        if (f == null) {
            log(Log.ERROR, TAG, "MAX_STREAM_VOLUME 字段没找到（类=" + klass.getName() + "）");
            return;
        }
        f.setAccessible(true);
        // MAX_STREAM_VOLUME is static, so the instance argument is null; the array is changed in
        // place.
        int[] maxes = (int[]) f.get(null);
        // The array needs an entry at index STREAM_MUSIC; a null array or a length of STREAM_MUSIC
        // or less is logged and left alone.
        if (maxes == null || maxes.length <= AudioManager.STREAM_MUSIC) {
            log(Log.ERROR, TAG, "MAX_STREAM_VOLUME 异常: " + (maxes == null ? "null" : maxes.length));
            return;
        }
        int original = maxes[AudioManager.STREAM_MUSIC];
        // A non-positive entry is replaced by 160 before it is handed to Scale.
        if (original <= 0) original = 160;
        // Scale receives the original maximum first; the new entry is then read back from
        // Scale.patchedNativeMaxIndex(). The logged internalMax is that value times 10, the same
        // product verifyScale expects.
        Scale.markPatched(original);
        maxes[AudioManager.STREAM_MUSIC] = Scale.patchedNativeMaxIndex();
        info("scale patched: nativeMax=" + original
                + " mediaNativeIndexMax=" + maxes[AudioManager.STREAM_MUSIC]
                + " internalMax=" + maxes[AudioManager.STREAM_MUSIC] * 10);
    }

    private void attachSettingsContext(Object audioServiceInstance) {
        try {
            Context ctx = null;
            // mContext is looked up through the superclass chain; when it is missing or not a
            // Context, the ActivityThread system context is used instead.
            Field cf = findField(audioServiceInstance.getClass(), "mContext");
            if (cf != null) {
                cf.setAccessible(true);
                Object v = cf.get(audioServiceInstance);
                if (v instanceof Context) ctx = (Context) v;
            }
            if (ctx == null) ctx = systemContext();
            if (ctx != null) {
                VolumeSettings.attach(ctx);
                // Logs only the first and last levels of the table. Any exception here is caught
                // below and logged as a warning.
                int[] levels = VolumeSettings.table();
                info("settings context ready: " + ctx.getPackageName() + " table="
                        + levels[0] + "/" + levels[levels.length - 1]);
            } else {
                log(Log.WARN, TAG, "settings context unavailable, custom levels will be ignored");
            }
        } catch (Throwable t) {
            log(Log.WARN, TAG, "attach settings context failed: " + t);
        }
    }

    /**
     * Tries getSystemContext, then getApplication; a missing ActivityThread or any reflection
     * failure yields null.
     */
    private static Context systemContext() {
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            if (activityThread == null) return null;
            Object ctx = activityThreadClass.getMethod("getSystemContext").invoke(activityThread);
            if (ctx instanceof Context) return (Context) ctx;
            ctx = activityThreadClass.getMethod("getApplication").invoke(activityThread);
            return ctx instanceof Context ? (Context) ctx : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    // --- 日志小助手 ---

    /** 重要事件：仅在 {@link Logs#enabled()} 为 true 时输出。 */
    private void info(String msg) {
        // INFO output depends on Logs.enabled(), while errors and warnings call log() directly and
        // are always written.
        if (Logs.enabled()) log(Log.INFO, TAG, msg);
    }

    /** 同上，带异常栈。 */
    private void info(String msg, Throwable t) {
        if (Logs.enabled()) log(Log.INFO, TAG, msg, t);
    }

    // --- 反射工具 ---

    private static Field findField(Class<?> cls, String name) {
        // Returns the first declared field found while walking up the hierarchy, so a subclass
        // field hides a superclass field with the same name; the walk stops before Object.
        while (cls != null && cls != Object.class) {
            try {
                return cls.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                cls = cls.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Post-hook 自检：检查 mStreamStates[MUSIC].mIndexMax 是否等于改后的上限 ×10，
     * 不一致只打 WARN。
     */
    private void verifyScale(Object audioServiceInstance) {
        try {
            Field streamStatesField = findField(audioServiceInstance.getClass(), "mStreamStates");
            if (streamStatesField == null) { log(Log.WARN, TAG, "verify: mStreamStates not found"); return; }
            streamStatesField.setAccessible(true);
            Object streamStates = streamStatesField.get(audioServiceInstance);
            if (!(streamStates instanceof SparseArray)) {
                log(Log.WARN, TAG, "verify: unexpected mStreamStates " + streamStates);
                return;
            }
            // mStreamStates is a SparseArray keyed by stream type, so the music state is looked up
            // by STREAM_MUSIC.
            Object mediaState = ((SparseArray<?>) streamStates).get(AudioManager.STREAM_MUSIC);
            if (mediaState == null) { log(Log.WARN, TAG, "verify: no VolumeStreamState for media"); return; }

            Class<?> stateKlass = mediaState.getClass();
            Field minField = findField(stateKlass, "mIndexMin");
            Field maxField = findField(stateKlass, "mIndexMax");
            Integer min = null, max = null;
            // Field.get on an int field returns a boxed Integer, so a missing field leaves min or
            // max null.
            if (minField != null) { minField.setAccessible(true); min = (Integer) minField.get(mediaState); }
            if (maxField != null) { maxField.setAccessible(true); max = (Integer) maxField.get(mediaState); }

            // Example: if patchedNativeMaxIndex() is 30, mIndexMax should be 300.
            int expected = Scale.patchedNativeMaxIndex() * 10;
            // A mismatch or a missing max only produces a warning; nothing is corrected here.
            if (max == null || max != expected) {
                log(Log.WARN, TAG, "verify: media vss min=" + min + " max=" + max
                        + " (预期 " + expected + ")");
            }
        } catch (Throwable t) {
            log(Log.WARN, TAG, "verify scale failed", t);
        }
    }
}
