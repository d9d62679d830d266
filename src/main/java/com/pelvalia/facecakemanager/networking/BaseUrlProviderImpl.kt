package com.pelvalia.facecakemanager.networking

import com.pelvalia.facecakemanager.licensing.FCEnvironment

internal class BaseUrlProviderImpl(private val fcEnvironment: FCEnvironment) : BaseUrlProvider {

    /**
     * The when over FCEnvironment is exhaustive, so adding an enum value fails compilation until
     * that environment gets a URL here. The system property CDN_URL_PROPERTY, when set, overrides
     * every environment's URL.
     */
    override fun getBaseUrl(): String = System.getProperty(CDN_URL_PROPERTY) ?: when (fcEnvironment) {
        FCEnvironment.DEV -> BASE_DEV_URL
        FCEnvironment.TEST -> BASE_TEST_URL
        FCEnvironment.STAGE -> BASE_STAGE_URL
        FCEnvironment.PROD -> BASE_PROD_URL
    }

    private companion object {
        const val CDN_URL_PROPERTY = "facecake.cdn.url"
        const val BASE_DEV_URL = "https://cdn-dev.arstudio.example"
        const val BASE_TEST_URL = "https://cdn-test.arstudio.example"
        const val BASE_STAGE_URL = "https://cdn-stage.arstudio.example"
        const val BASE_PROD_URL = "https://cdn.arstudio.example"
    }
}
