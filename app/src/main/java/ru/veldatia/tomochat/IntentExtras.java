/*
 * Reads Intent.EXTRA_STREAM as one Uri or a Uri list through the typed getParcelable overloads,
 * which exist from API 33; an absent extra gives null.
 */
package ru.veldatia.tomochat;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

public abstract class IntentExtras {

    public static Uri getStreamExtra(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    }

    public static ArrayList<Uri> getStreamExtraList(Intent intent) {
        return intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
    }
}
