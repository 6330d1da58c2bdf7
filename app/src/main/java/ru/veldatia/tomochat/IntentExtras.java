package ru.veldatia.tomochat;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.IntentCompat;

import java.util.ArrayList;

public abstract class IntentExtras {

    /**
     * IntentCompat uses the typed Intent overloads where they exist (API level 33) and reads them
     * untyped below. They return null when the extra is missing or not a Uri.
     */
    public static Object getStreamExtra(Intent intent) {
        return IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri.class);
    }

    public static ArrayList<Uri> getStreamExtraList(Intent intent) {
        return IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri.class);
    }
}
