package com.ea.nimble;

/**
 * Nimble's log: writes through android.util.Log, tagged with the source's class.
 */
public class Log {
    public static class Helper {
        public static void LOGE(Object source, String message) {
            android.util.Log.e(tag(source), message);
        }

        public static void LOGW(Object source, String message) {
            android.util.Log.w(tag(source), message);
        }

        public static void LOGIS(String tag, String message) {
            android.util.Log.i(tag, message);
        }

        public static void LOGWS(String tag, String message) {
            android.util.Log.w(tag, message);
        }

        /**
         * Logs the name of the calling method.
         */
        public static void LOGFUNC(Object source) {
            StackTraceElement[] stack = new Throwable().getStackTrace();
            int caller = 0;
            while (stack[caller].getClassName().equals(Helper.class.getName())) {
                caller++;
            }
            android.util.Log.d(tag(source), stack[caller].getMethodName());
        }

        /**
         * A Class given as source is that class.
         */
        private static String tag(Object source) {
            return (source instanceof Class ? (Class<?>) source : source.getClass()).getSimpleName();
        }
    }
}
