/*
 * Stand-in for the phone's sound output behind AudioTrack: Robolectric's AudioTrack shadow takes
 * the bytes written at once and counts them all as played; here they play out at the track's
 * sample rate while it runs (from play until pause, and on after stop until all written frames are
 * played), so a clip takes as long as it lasts.
 */
package ru.veldatia.tomochat.stubs

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class PlayingAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var played = 0L
    private var runningSince: Long? = null

    @Implementation
    protected fun native_start() {
        if (runningSince == null) runningSince = SystemClock.elapsedRealtime()
    }

    @Implementation
    protected fun native_pause() {
        played = frames()
        runningSince = null
    }

    @Implementation
    override fun flush() {
        super.flush()
        played = 0
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int = frames().toInt()

    private fun frames(): Long {
        val since = runningSince ?: return played
        val now = played + (SystemClock.elapsedRealtime() - since) * track.sampleRate / 1000
        val written = super.getPlaybackHeadPosition().toLong()
        if (now < written) return now
        // Ran dry: the head waits at the last written frame until more comes.
        played = written
        runningSince = SystemClock.elapsedRealtime()
        return written
    }
}
