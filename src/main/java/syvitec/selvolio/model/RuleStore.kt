package syvitec.selvolio.model

import java.util.HashMap

object RuleStore {
    /**
     * Both lists throw UninitializedPropertyAccessException if read before they are assigned.
     */
    lateinit var FILTER: ArrayList<String>
    lateinit var RULE_TABLE: ArrayList<HashMap<String, String>>
}
