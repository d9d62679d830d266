package com.pelvalia.facecakemanager.snapshot

import android.graphics.Bitmap

/**
 * Интерфейс объединения изображения
 */
interface BitmapStitcher {

    /**
     * Метод, осуществляющий объединение переданных битмапов
     * @param bitmaps лист из битмапов
     *
     * @return итоговый битмап
     */
    fun stitch(bitmaps: List<Bitmap>): Bitmap?
}
