package compat

import android.content.pm.PackageManager

/** The resolve flags AppUpdaterPlugin passes on API 33 and later: the legacy branch's MATCH_DEFAULT_ONLY. */
object ResolveFlagsCompat {
    fun resolveInfoFlags(): PackageManager.ResolveInfoFlags =
        PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong())
}
