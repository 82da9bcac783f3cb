/*
 * Decodes an image through two ContentResolver reads: a bounds-only pass to pick a power-of-two
 * sample size, then a sampled decode, an exact downscale if still oversized, and JPEG at quality
 * 85.
 */
package com.telravel.app.data

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt

/**
 * 选图预处理：读出内容 Uri 里的图，最长边缩到 maxSide 像素以内，压成 JPEG 字节。
 * 读不出、解不开时返回 null。要在 IO 线程调用。
 */
object ImagePrep {
    fun toJpegBytes(resolver: ContentResolver, uri: Uri, maxSide: Int): ByteArray? {
        // 先只读尺寸，按 2 的幂降采样，大图不必整张解进内存
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // inJustDecodeBounds 时 decodeStream 总是返回 null，所以只看打不打得开
        val input = resolver.openInputStream(uri) ?: return null
        input.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // Doubles sample while the halved size still reaches maxSide, so the decode stays at least
        // maxSide: 4000 px with maxSide 1080 gives 4000/2=2000, then 4000/4=1000 below 1080, so
        // sample 2.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        val decoded = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) } ?: return null
        // 降采样后仍超出的，再精确缩到 maxSide
        val scale = maxSide.toFloat() / maxOf(decoded.width, decoded.height)
        val bitmap = if (scale < 1f) {
            Bitmap.createScaledBitmap(
                decoded,
                (decoded.width * scale).roundToInt().coerceAtLeast(1),
                (decoded.height * scale).roundToInt().coerceAtLeast(1),
                true,
            )
        } else {
            decoded
        }
        val out = ByteArrayOutputStream()
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)) return null
        return out.toByteArray()
    }
}
