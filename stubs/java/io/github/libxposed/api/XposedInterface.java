/*
 * Stand-in（替身）for the libxposed API, which no registry reached here serves. It holds only the
 * members MagicVol calls; the hook chain itself is run by XposedModule.call.
 */
package io.github.libxposed.api;

import java.util.List;

public interface XposedInterface {

    /** PROTECTIVE：hooker 自己抛出的异常不传给调用方，原方法照常执行。*/
    enum ExceptionMode { PROTECTIVE }

    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface Chain {
        Object getThisObject();

        Object getArg(int index);

        List<Object> getArgs();

        /** 以原参数调用原方法。*/
        Object proceed() throws Throwable;

        /** 以改过的参数调用原方法。*/
        Object proceed(Object[] args) throws Throwable;
    }
}
