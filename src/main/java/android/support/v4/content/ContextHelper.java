/*
 * Wraps context operations that differ by platform level, choosing a code path from
 * Build.VERSION.SDK_INT on each call. Drawable loading and multi-activity launch branch on that
 * level, and the permission check asks the context about the calling process itself. The only
 * shared state is a lazily created TypedValue, guarded by a lock and used only by the oldest
 * drawable path.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.os.BuildCompat;
import android.util.TypedValue;

public class ContextHelper {
    /**
     * Guards typedValue, because getDrawable reuses that one instance across threads.
     */
    private static final Object lock = new Object();
    private static TypedValue typedValue;

    /**
     * Returns the context's grant result for this process's own pid and uid. A null permission is
     * rejected before the context is reached.
     */
    public static int checkPermission(Context context, String permission) {
        if (permission == null) {
            throw new IllegalArgumentException("permission is null");
        } else {
            return context.checkPermission(permission, Process.myPid(), Process.myUid());
        }
    }

    public static final Drawable getDrawable(Context context, int id) {
        Drawable drawable;
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            drawable = ContextCompatApi21.getDrawable(context, id);
        } else if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
            drawable = context.getResources().getDrawable(id);
        } else {
            // Older platforms: resolve the final resource id first, then load it
            int resourceId;
            // Holding the lock keeps another caller from overwriting the shared TypedValue between
            // getValue and reading resourceId.
            synchronized (lock) {
                if (typedValue == null) {
                    typedValue = new TypedValue();
                }
                // Passing true resolves references, so an id that points at another resource
                // yields the id it finally names.
                context.getResources().getValue(id, typedValue, true);
                resourceId = typedValue.resourceId;
            }
            drawable = context.getResources().getDrawable(resourceId);
        }
        return drawable;
    }

    public static boolean isSupported(Context context) {
        // Below level N the answer is false, and the level-24 helper is never called.
        return BuildCompat.isAtLeastN() ? ContextCompatApi24.isDeviceProtectedStorage(context) : false;
    }

    /**
     * Returns false only below Honeycomb, when nothing was started. On Honeycomb the options
     * bundle is dropped.
     */
    public static boolean startActivities(Context context, Intent[] intents, Bundle options) {
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
            ContextCompatJellybean.startActivities(context, intents, options);
        } else if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
            ContextCompatHoneycomb.startActivities(context, intents);
        } else {
            return false;
        }
        return true;
    }
}
