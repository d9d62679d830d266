/*
 * Deployment environments the licensing code can be configured for.
 */
package com.pelvalia.facecakemanager.licensing

enum class FCEnvironment {
    PROD,

    STAGE,

    TEST,

    DEV
}
