package com.pelvalia.facecakemanager.snapshot

import android.graphics.Bitmap

/**
 * Интерфейс обратного вызова для снапшотов
 */
interface Snapshot {

    /**
     * Метод, вызывающийся в случае успеха
     */
    fun onSuccess(bitmap: Bitmap)

    /**
     * Метод, вызывающийся в случае ошибки
     */
    fun onError()
}
