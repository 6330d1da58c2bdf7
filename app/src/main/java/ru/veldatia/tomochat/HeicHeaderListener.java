/*
 * Hands each decoded image header from ImageDecoder to
 * HeicConverterPlugin.requestSoftwareMutableBitmap, which runs before pixel decoding, so the
 * decoder can still be configured there.
 */
package ru.veldatia.tomochat;

import android.graphics.ImageDecoder;

public final class HeicHeaderListener implements ImageDecoder.OnHeaderDecodedListener {
    @Override // android.graphics.ImageDecoder.OnHeaderDecodedListener
    public final void onHeaderDecoded(ImageDecoder imageDecoder, ImageDecoder.ImageInfo imageInfo, ImageDecoder.Source source) {
        HeicConverterPlugin.requestSoftwareMutableBitmap(imageDecoder, imageInfo, source);
    }
}
