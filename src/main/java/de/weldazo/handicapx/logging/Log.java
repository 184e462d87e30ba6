/*
 * Sends app log messages to logcat under one tag and, above a second threshold, shows them as
 * coloured toasts. Static state is set by init, which must run first; before that, l only writes
 * an error line and t(String) and t(MotionEvent) do nothing. Levels compare by ordinal, DEBUG
 * lowest and ERROR highest. For logcat the objects are appended to the base message through
 * ObjectAnonymizer. The toast instead formats the base message with the raw objects, on the UI
 * thread.
 */
package de.weldazo.handicapx.logging;

import android.view.MotionEvent;

import de.weldazo.handicapx.MainActivity;

public final class Log {

    private static final String TAG = "handicapX";
    private static final String LOGGING_PRIOR_INITIALIZATION = "Logging prior initialization of Logger!";

    /**
     * Defaults before init: logcat takes TOUCH and above, toasts take INFO and above.
     */
    private static int sLogLevel = L.TOUCH.ordinal();
    private static int sToastLevel = L.INFO.ordinal();
    private static MainActivity sActivity;
    private static CustomToast sToast;
    private static boolean sInitialized = false;

    public static void init(MainActivity activity, L toastLevel, L logLevel) {
        sActivity = activity;
        sToastLevel = toastLevel.ordinal();
        sLogLevel = logLevel.ordinal();
        sToast = new CustomToast(activity);
        sInitialized = true;
    }

    public static void l(L level, int messageResourceId, Throwable exception, Object... args) {
        if (!sInitialized) {
            logError(exception, LOGGING_PRIOR_INITIALIZATION + ": " +
                    messageResourceId + " - " + level.toString() + args.length);
            return;
        }
        // Resolves the resource to text and applies the same thresholds through the String
        // overload.
        l(level, sActivity.getString(messageResourceId), exception, args);
    }

    public static void l(final L level, final String baseMessage, Throwable exception, final Object... objects) {
        if (!sInitialized) {
            logError(exception, LOGGING_PRIOR_INITIALIZATION + ": " +
                    baseMessage + " - " + level.toString() + objects.length);
            return;
        }
        // With a log level of INFO and a toast level of WARN, a WARN message goes to both, an INFO
        // message only to logcat, and DEBUG or TOUCH to neither.
        boolean threshholdToLog = level.ordinal() >= sLogLevel;
        boolean threshholdToToast = level.ordinal() >= sToastLevel;
        // Returning here skips building the anonymized message when neither output wants it.
        if (!threshholdToLog && !threshholdToToast) return;
        // Objects are appended after the base message, not substituted into its placeholders, so
        // "%s" stays literal in the logcat line.
        String message = anonymizeObjectsAndBuildMessage(baseMessage, objects);
        if (threshholdToLog) {
            switch (level) {
                case ERROR:
                    logError(exception, message);
                    break;
                case WARN:
                    logWarn(exception, message);
                    break;
                case INFO:
                    logInfo(exception, message);
                    break;
                case DEBUG:
                    logDebug(exception, message);
                    break;
                case TOUCH:
                    // TOUCH messages go through t(String), which repeats the initialization and
                    // level checks.
                    t(message);
                    break;
                default:
                    break;
            }
        }

        if (threshholdToToast) {
            sActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Toast args are limited to one per '%' in the base message and to the objects
                    // given. For example, "a %1$s b %s" counts 2 and passes only the first two
                    // objects to String.format.
                    int placeholdersCounted = 0;
                    for (int i = 0; i < baseMessage.length(); i++) {
                        if (baseMessage.charAt(i) == '%')
                            placeholdersCounted++;
                    }
                    placeholdersCounted = Math.min(placeholdersCounted, objects.length);
                    Object[] toShow = new Object[placeholdersCounted];
                    System.arraycopy(objects, 0, toShow, 0, placeholdersCounted);
                    sToast.show(level, baseMessage, toShow);
                }
            });

        }
    }

    /**
     * Checks only the log level and not sInitialized.
     */
    public static void t(double x, double y) {
        if (L.TOUCH.ordinal() < sLogLevel) return;
        android.util.Log.i(TAG, "Default TouchEvent: <" + x + ":" + y + ">");
    }

    public static void t(String s) {
        if (!sInitialized || L.TOUCH.ordinal() < sLogLevel) return;
        android.util.Log.i(TAG, s);
    }

    public static void t(MotionEvent ev) {
        if (!sInitialized || L.TOUCH.ordinal() < sLogLevel) return;
        // Only press and release are logged, and moves and other actions are ignored.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            android.util.Log.i(TAG, "DOWN:<" + ev.getX() + "," + ev.getY() + ">");
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            android.util.Log.i(TAG, "UP:<" + ev.getX() + "," + ev.getY() + ">");
        }
    }

    private static void logInfo(Throwable exception, String message) {
        if (exception != null) {
            android.util.Log.i(TAG, message, exception);
        } else {
            android.util.Log.i(TAG, message);
        }
    }

    private static void logWarn(Throwable exception, String message) {
        if (exception != null) {
            android.util.Log.w(TAG, message, exception);
        } else {
            android.util.Log.w(TAG, message);
        }
    }

    private static void logError(Throwable exception, String message) {
        if (exception != null) {
            android.util.Log.e(TAG, message, exception);
        } else {
            android.util.Log.e(TAG, message);
        }
    }

    private static void logDebug(Throwable exception, String message) {
        if (exception != null) {
            android.util.Log.d(TAG, message, exception);
        } else {
            android.util.Log.d(TAG, message);
        }
    }

    private static String anonymizeObjectsAndBuildMessage(String baseMessage, Object[] objects) {
        StringBuilder messageBuilder = new StringBuilder(baseMessage);
        for (Object object : objects) {
            messageBuilder.append(ObjectAnonymizer.anonymize(object));
        }
        return messageBuilder.toString();
    }

    /**
     * Declaration order sets the ordinals compared against both thresholds.
     */
    public enum L {
        DEBUG, TOUCH, INFO, WARN, ERROR;
    }
}
