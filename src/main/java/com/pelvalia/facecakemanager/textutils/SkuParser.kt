package com.pelvalia.facecakemanager.textutils

/**
 * Интерфейс парсинга Артикула
 */
interface SkuParser {

    /**
     * Метод, переводящий артикул из слитного формата в формат с тире
     * @param sku артикул
     *
     * @return артикул в виде 123456-789101-112131
     */
    fun convertToDashed(sku: String): String

    /**
     * Метод, преобразовывающий артикул для дальнейшего его отображения как названия для модели
     * @param sku артикул
     *
     * @return имя модели в формате 123456-789101-112131.gltf
     */
    fun convertToModelName(sku: String): String
}
