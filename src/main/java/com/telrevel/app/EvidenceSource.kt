/*
 * Origin of a receipt's evidence; its name is hashed and persisted.
 */
package com.telrevel.app

enum class EvidenceSource {
    OBSERVED,
    DECLARED,
    INFERRED,
    UNKNOWN
}
