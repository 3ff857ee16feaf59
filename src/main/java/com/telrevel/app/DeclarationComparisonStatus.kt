/*
 * The four outcomes a DeclarationComparisonRow can carry in its status field.
 */
package com.telrevel.app

enum class DeclarationComparisonStatus {
    ALIGNED_SERVICE_CONTEXT,
    ORIGIN_NOT_ESTABLISHED,
    POTENTIAL_CONTRADICTION,
    INSUFFICIENT_EVIDENCE
}
