/*
 * Success flag with an optional ErrorReport that defaults to null.
 */
package syvitec.selvolio.model

import syvitec.selvolio.error.ErrorReport

data class TaskResult(
    val result: Boolean,
    val hybridError: ErrorReport? = null
)
