/*
 * Packs the arguments for one of three NativeVoicePlugin playback routines into a Runnable and
 * calls that routine when run. The constructor used sets kind to 0, 1 or 2. The three constructors
 * differ only in parameter order, so the order of arguments at the call site decides which routine
 * runs. The meaning of firstText, secondText and payload depends on kind.
 */
package ru.veldatia.tomochat;

import com.getcapacitor.PluginCall;

import java.io.File;

public final class NativeVoiceTask implements Runnable {
    public final int kind;
    public final NativeVoicePlugin plugin;
    public final String firstText;
    public final String secondText;
    public final float rate;
    public final Object payload;
    public final PluginCall call;

    @Override // java.lang.Runnable
    public final void run() {
        // Kind 0 calls runPlay with base64 data, kind 1 calls runPlayFile with a file path; in
        // both, payload holds the sender name as a String.
        switch (this.kind) {
            case 0:
                NativeVoicePlugin.runPlay(this.plugin, this.firstText, this.secondText, this.rate, (String) this.payload, this.call);
                return;
            case 1:
                NativeVoicePlugin.runPlayFile(this.plugin, this.firstText, this.secondText, this.rate, (String) this.payload, this.call);
                return;
            default:
                // Only the File constructor sets kind 2. Here payload is the File, firstText the
                // MIME type and secondText the sender name.
                NativeVoicePlugin.runPlayFromFile((File) this.payload, this.plugin, this.firstText, this.rate, this.secondText, this.call);
                return;
        }
    }

    /**
     * Kind 0: the base64 text and MIME type go into firstText and secondText.
     */
    public NativeVoiceTask(NativeVoicePlugin nativeVoicePlugin, String base64, String mimeType, float rate, String senderName, PluginCall pluginCall) {
        this.kind = 0;
        this.plugin = nativeVoicePlugin;
        this.firstText = base64;
        this.secondText = mimeType;
        this.rate = rate;
        this.payload = senderName;
        this.call = pluginCall;
    }

    /**
     * Kind 1: the PluginCall comes before rate and sender name, which distinguishes it from the
     * base64 constructor.
     */
    public NativeVoiceTask(NativeVoicePlugin nativeVoicePlugin, String filePath, String mimeType, PluginCall pluginCall, float rate, String senderName) {
        this.kind = 1;
        this.plugin = nativeVoicePlugin;
        this.firstText = filePath;
        this.secondText = mimeType;
        this.call = pluginCall;
        this.rate = rate;
        this.payload = senderName;
    }

    /**
     * Kind 2: the File is moved into payload and the sender name into secondText.
     */
    public NativeVoiceTask(File file, NativeVoicePlugin nativeVoicePlugin, String mimeType, float rate, String senderName, PluginCall pluginCall) {
        this.kind = 2;
        this.payload = file;
        this.plugin = nativeVoicePlugin;
        this.firstText = mimeType;
        this.rate = rate;
        this.secondText = senderName;
        this.call = pluginCall;
    }
}
