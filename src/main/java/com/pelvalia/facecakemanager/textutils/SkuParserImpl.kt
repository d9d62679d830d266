package com.pelvalia.facecakemanager.textutils

class SkuParserImpl : SkuParser {

    /**
     * Метод, переводящий артикул из слитного формата в формат с тире
     * @param sku артикул
     *
     * @return артикул в виде 123456-789101-112131
     */
    override fun convertToDashed(sku: String): String {

        // The sku needs at least 12 characters, or substring throws. "123456789101112131" becomes
        // "123456-789101-112131".
        val firstPart = sku.substring(0, 6)
        val middlePart = sku.substring(6, 12)
        // All characters from index 12 on go here, so a 12-character sku ends with a dash.
        val lastPart = sku.substring(12, sku.length)

        return "$firstPart-$middlePart-$lastPart"
    }

    /**
     * Метод, преобразовывающий артикул для дальнейшего его отображения как названия для модели
     * @param sku артикул
     *
     * @return имя модели в формате 123456-789101-112131.gltf
     */
    override fun convertToModelName(sku: String): String {

        val dashedSku = convertToDashed(sku)
        return "$dashedSku.gltf"
    }
}
