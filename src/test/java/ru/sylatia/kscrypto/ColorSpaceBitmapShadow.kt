/*
 * Shadows the static Bitmap factory that takes a colour space and forwards to the factory without
 * one, so the colour space argument is dropped.
 */
package ru.sylatia.kscrypto

import android.graphics.Bitmap
import android.graphics.ColorSpace
import android.util.DisplayMetrics
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLegacyBitmap

/**
 * Robolectric's legacy Bitmap lacks the overload with a colour space that Compose draws its dialogs'
 * ripples and vector icons with; this makes the bitmap as the overload without one does.
 */
@Implements(Bitmap::class)
class ColorSpaceBitmapShadow : ShadowLegacyBitmap() {
    companion object {
        /**
         * JvmStatic makes this a real static method, which is what shadowing a static factory
         * requires.
         */
        @JvmStatic
        @Implementation
        fun createBitmap(display: DisplayMetrics?, width: Int, height: Int, config: Bitmap.Config, hasAlpha: Boolean, colorSpace: ColorSpace): Bitmap =
            Bitmap.createBitmap(display, width, height, config, hasAlpha)
    }
}
