/*
 * Builds a lookup from flow key to ECH outer-name evidence, parsing each receipt's detail text as
 * semicolon-separated key=value pairs. Only TLS_ECH_PRESENT receipts with a flowKey and a known
 * outer name count.
 */
package com.telrevel.app

object EchPresentation {
    fun index(receipts: List<EvidenceReceipt>): Map<String, EchOuterEvidence> {
        val mapping = linkedMapOf<String, EchOuterEvidence>()
        // Reverse iteration makes the earliest receipt in the list for a repeated flow key write
        // last and win.
        receipts.asReversed().forEach { receipt ->
            if (receipt.eventType != "TLS_ECH_PRESENT") return@forEach
            val fields = parseDetail(receipt.detail)
            val flowKey = fields["flowKey"]?.takeIf { it.isNotBlank() } ?: return@forEach
            val outer = fields["outerServerName"]?.takeIf { it.isNotBlank() && !it.equals("UNKNOWN", ignoreCase = true) } ?: return@forEach
            val actual = fields["actualServerName"] ?: "UNKNOWN"
            mapping[flowKey] = EchOuterEvidence(outerServerName = outer, actualServerName = actual)
        }
        return mapping
    }

    private fun parseDetail(detail: String): Map<String, String> {
        return buildMap {
            detail.split(';').forEach { token ->
                val parts = token.trim().split('=', limit = 2)
                if (parts.size == 2) {
                    put(parts[0].trim(), parts[1].trim())
                }
            }
        }
    }
}
