package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/**
 * Stand-in for the obfuscated notification builder of the shipped support library, which no
 * registry serves: c is the builder and b the big-text style. Each member hands on to the
 * framework's Notification.Builder.
 */
public class v {
    public static class c {
        private final Notification.Builder builder;

        public c(Context context, String channelId) {
            // Channels exist from API 26 on.
            builder = (Build.VERSION.SDK_INT >= 26) ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
        }

        /** Content intent. */
        public c a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** Small icon. */
        public c a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** Title. */
        public c a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** Style. */
        public c a(b style) {
            builder.setStyle(style.style);
            return this;
        }

        /** Text. */
        public c b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** Auto-cancel. */
        public c a(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        /** Defaults. */
        public c b(int defaults) {
            builder.setDefaults(defaults);
            return this;
        }

        /** Builds the notification. */
        public Notification a() {
            return builder.build();
        }
    }

    public static class b {
        private final Notification.BigTextStyle style = new Notification.BigTextStyle();

        /** Big text. */
        public b a(CharSequence text) {
            style.bigText(text);
            return this;
        }
    }
}
