package ru.veldatia.tomochat;

import com.getcapacitor.PluginCall;

import java.io.File;

/**
 * Captured arguments for one NativeVoicePlugin call, run later as a Runnable. Kind 0 and kind 1
 * take the same argument types in different constructor orders, so reordering the arguments
 * selects a different operation.
 */
public final class NativeVoiceTask implements Runnable {
    public final int kind;
    public final NativeVoicePlugin plugin;
    public final String firstText;
    public final String secondText;
    public final float floatValue;
    public final Object payload;
    public final PluginCall call;

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                // For kinds 0 and 1 the payload must be a String. Kind 2 needs a File, and its
                // target takes the arguments in a different order.
                NativeVoicePlugin.runPlay(this.plugin, this.firstText, this.secondText, this.floatValue, (String) this.payload, this.call);
                return;
            case 1:
                NativeVoicePlugin.runPlayFile(this.plugin, this.firstText, this.secondText, this.floatValue, (String) this.payload, this.call);
                return;
            default:
                NativeVoicePlugin.runPlayFromFile((File) this.payload, this.plugin, this.firstText, this.floatValue, this.secondText, this.call);
                return;
        }
    }

    public NativeVoiceTask(NativeVoicePlugin nativeVoicePlugin, String str, String str2, float f, String str3, PluginCall pluginCall) {
        this.kind = 0;
        this.plugin = nativeVoicePlugin;
        this.firstText = str;
        this.secondText = str2;
        this.floatValue = f;
        this.payload = str3;
        this.call = pluginCall;
    }

    public NativeVoiceTask(NativeVoicePlugin nativeVoicePlugin, String str, String str2, PluginCall pluginCall, float f, String str3) {
        this.kind = 1;
        this.plugin = nativeVoicePlugin;
        this.firstText = str;
        this.secondText = str2;
        this.call = pluginCall;
        this.floatValue = f;
        this.payload = str3;
    }

    public NativeVoiceTask(File file, NativeVoicePlugin nativeVoicePlugin, String str, float f, String str2, PluginCall pluginCall) {
        this.kind = 2;
        this.payload = file;
        this.plugin = nativeVoicePlugin;
        this.firstText = str;
        this.floatValue = f;
        this.secondText = str2;
        this.call = pluginCall;
    }
}
