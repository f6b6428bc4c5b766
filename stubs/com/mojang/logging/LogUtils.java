// Stand-in for Mojang's LogUtils: hands out slf4j loggers.
package com.mojang.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogUtils {
    private LogUtils() {
    }

    public static Logger getLogger() {
        String caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass().getName();
        return LoggerFactory.getLogger(caller);
    }
}
