/*
 * Stand-in（替身）for the libxposed API's module base class. hook(...).intercept registers a
 * hooker for one method; call runs a hooked method through its hooker, whose proceed invokes the
 * original method by reflection. log writes to standard output.
 */
package io.github.libxposed.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class XposedModule implements XposedModuleInterface {

    /**
     * One hooker per method here: a second intercept on the same method replaces the first, unlike
     * the libxposed API, which chains several hookers on one method.
     */
    private final Map<Method, HookBuilder> mHooks = new HashMap<>();

    public HookBuilder hook(Method origin) {
        return new HookBuilder(origin);
    }

    public void log(int priority, String tag, String msg) {
        log(priority, tag, msg, null);
    }

    public void log(int priority, String tag, String msg, Throwable tr) {
        // priority 为 android.util.Log 的 2..7，对应 V D I W E A
        System.out.println("VDIWEA".charAt(Math.max(0, Math.min(5, priority - 2))) + "/" + tag + ": " + msg);
        if (tr != null) tr.printStackTrace(System.out);
    }

    /** 宿主用：经已注册的 hooker 调用 method；没有 hook 时直接调用原方法。*/
    public Object call(Method method, Object thisObject, Object... args) throws Throwable {
        HookBuilder hook = mHooks.get(method);
        if (hook == null) return invoke(method, thisObject, args);
        HookChain chain = new HookChain(method, thisObject, args);
        try {
            return hook.mHooker.intercept(chain);
        } catch (Throwable t) {
            // 原方法自己的异常照常抛出；PROTECTIVE 只挡住 hooker 的异常
            if (hook.mMode != XposedInterface.ExceptionMode.PROTECTIVE || t == chain.mOriginalError) {
                throw t;
            }
            log(6, "XposedModule", "hooker of " + method.getName() + " threw", t);
            return chain.mProceeded ? chain.mResult : chain.proceed();
        }
    }

    private static Object invoke(Method method, Object thisObject, Object[] args) throws Throwable {
        method.setAccessible(true);
        try {
            return method.invoke(thisObject, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    public final class HookBuilder {
        private final Method mOrigin;
        private XposedInterface.ExceptionMode mMode;
        private XposedInterface.Hooker mHooker;

        HookBuilder(Method origin) {
            mOrigin = origin;
        }

        public HookBuilder setId(String id) {
            return this;
        }

        public HookBuilder setExceptionMode(XposedInterface.ExceptionMode mode) {
            mMode = mode;
            return this;
        }

        public void intercept(XposedInterface.Hooker hooker) {
            mHooker = hooker;
            mHooks.put(mOrigin, this);
        }
    }

    private static final class HookChain implements XposedInterface.Chain {
        private final Method mMethod;
        private final Object mThis;
        private final Object[] mArgs;
        private boolean mProceeded;
        private Object mResult;
        private Throwable mOriginalError;

        HookChain(Method method, Object thisObject, Object[] args) {
            mMethod = method;
            mThis = thisObject;
            mArgs = args;
        }

        @Override public Object getThisObject() { return mThis; }

        @Override public Object getArg(int index) { return mArgs[index]; }

        @Override public List<Object> getArgs() { return Arrays.asList(mArgs.clone()); }

        @Override public Object proceed() throws Throwable { return proceed(mArgs); }

        @Override
        public Object proceed(Object[] args) throws Throwable {
            mProceeded = true;
            try {
                mResult = invoke(mMethod, mThis, args);
                return mResult;
            } catch (Throwable t) {
                mOriginalError = t;
                throw t;
            }
        }
    }
}
