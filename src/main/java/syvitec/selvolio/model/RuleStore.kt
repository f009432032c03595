/*
 * Shared singleton; both lateinit lists throw if read before being assigned.
 */
package syvitec.selvolio.model

import java.util.HashMap

object RuleStore {
    val instance: RuleStore get() = this
    lateinit var filter: ArrayList<String>
    lateinit var ruleTable: ArrayList<HashMap<String, String>>
}
