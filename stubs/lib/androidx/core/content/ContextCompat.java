/*
 * Stand-in for androidx.core.content.ContextCompat (androidx.core is served only from Google's Maven
 * repository, which this build does not reach): the one member the app calls.
 */
package androidx.core.content;

import android.content.Context;

import java.io.File;

public class ContextCompat {

    public static File[] getExternalFilesDirs(Context context, String type) {
        return context.getExternalFilesDirs(type);
    }
}
