package com.pelvalia.facecakemanager.snapshot

import android.graphics.Bitmap
import android.graphics.Canvas

/**
 * Объединение скриншотов сцены
 */
class BitmapStitcherImpl : BitmapStitcher {

    /**
     * Метод, объединяющий переданные изображения и возвращающий готовое изображение
     */
    override fun stitch(bitmaps: List<Bitmap>): Bitmap? {

        // Проверка на то, чтобы лист битмапов не был пустым
        if (bitmaps.isEmpty()) return null

        // Проверка, что все изображения имеют одни и те же размеры
        if (!checkIfAllImagesHaveTheSameDimensions(bitmaps)) return null

        // Если всего одно изображение, то мы возвращаем первую картинку из всего листа
        if (bitmaps.size == 1) return bitmaps[0]

        // Распределение изображений как плитка 2x1
        if (bitmaps.size == 2) {

            // All inputs share one size, so two 100x50 images give a 200x50 bitmap.
            val canvasBitmap = Bitmap.createBitmap(bitmaps[0].width + bitmaps[1].width, bitmaps[0].height, Bitmap.Config.ARGB_8888)

            Canvas(canvasBitmap).apply {
                drawBitmap(bitmaps[0], 0f, 0f, null)
                drawBitmap(bitmaps[1], bitmaps[0].width.toFloat(), 0f, null)
            }.run {
                scale(.5f, .5f)
                // The inputs are recycled here, so callers must not use them after stitching. The
                // single-image path returns the input itself, unrecycled.
                bitmaps[0].recycle()
                bitmaps[1].recycle()
            }

            return canvasBitmap
        }

        // Распределение изображений как плитка 2x2
        if (bitmaps.size == 3 || bitmaps.size == 4) {

            // Two 100x50 cells across and two down give a 200x100 bitmap.
            val canvasBitmap = Bitmap.createBitmap(bitmaps[0].width + bitmaps[1].width, (bitmaps[0].height + bitmaps[1].height), Bitmap.Config.ARGB_8888)

            Canvas(canvasBitmap).apply {

                // [
                //    [0, 1]
                //    [2, 3]
                // ]

                drawBitmap(bitmaps[0], 0f, 0f, null)
                drawBitmap(bitmaps[1], bitmaps[0].width.toFloat(), 0f, null)
                drawBitmap(bitmaps[2], 0f, bitmaps[0].height.toFloat(), null)
                // With three images the bottom-right cell stays transparent, since a new ARGB_8888
                // bitmap starts transparent.
                if (bitmaps.size == 4) drawBitmap(bitmaps[3], bitmaps[0].width.toFloat(), bitmaps[0].height.toFloat(), null)

            }.run {
                scale(.25f, .25f)
                bitmaps[0].recycle()
                bitmaps[1].recycle()
                bitmaps[2].recycle()
                bitmaps.getOrNull(3)?.recycle()
            }

            return canvasBitmap
        }

        // Five or more images give null and leave the inputs unrecycled.
        return null
    }

    /**
     * Проверяет размер получаемых картинок, чтобы все они были одинаковых размеров.
     */
    private fun checkIfAllImagesHaveTheSameDimensions(bitmaps: List<Bitmap>): Boolean {

        if (bitmaps.isEmpty()) return false
        // The first bitmap sets the size that every other one must match.
        val requiredDimensions: Pair<Int, Int> = bitmaps[0].width to bitmaps[0].height
        return bitmaps.all { it.width == requiredDimensions.first && it.height == requiredDimensions.second }
    }
}
