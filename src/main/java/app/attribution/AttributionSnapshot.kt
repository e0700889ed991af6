/*
 * Holds one conversion's domain, campaign id and five sub ids, all nullable.
 */
package app.attribution

data class AttributionSnapshot(
    val domain: String?,
    val campaignId: String?,
    val subId1: String?,
    val subId2: String?,
    val subId3: String?,
    val subId4: String?,
    val subId5: String?
) {
    /**
     * Only non-null sub ids are included, in insertion order. For example, subId1 "a", subId2 null
     * and subId3 "c" give {subId1=a, subId3=c}.
     */
    fun toSubIdMap(): LinkedHashMap<String, String> {
        val out = linkedMapOf<String, String>()
        subId1?.let { out["subId1"] = it }
        subId2?.let { out["subId2"] = it }
        subId3?.let { out["subId3"] = it }
        subId4?.let { out["subId4"] = it }
        subId5?.let { out["subId5"] = it }
        return out
    }
}
