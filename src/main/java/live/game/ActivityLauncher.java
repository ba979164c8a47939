package live.game;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

/**
 * Starts screens with activity options (the shared-element transitions) and reads colours, under
 * the names the callers use; the work is ContextCompat's.
 */
public class ActivityLauncher {

    public static void startActivity(Context context, Intent intent, Bundle options) {
        ContextCompat.startActivity(context, intent, options);
    }

    public static void start(Context context, Intent intent, Bundle options) {
        startActivity(context, intent, options);
    }

    public static void launch(Context context, Intent intent, Bundle options) {
        startActivity(context, intent, options);
    }

    public static void startActivityWithOptions(Context context, Intent intent, Bundle options) {
        startActivity(context, intent, options);
    }

    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }
}
