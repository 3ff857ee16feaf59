/*
 * Keeps one exact-destination rule (package, protocol, IPv4, port, decision, timestamp) in private
 * SharedPreferences and mirrors part of it into a one-line ASCII file under filesDir. The
 * preferences hold the full rule: snapshot rebuilds it from them, and each mutator reads snapshot,
 * changes the decision or fields, then persists and rewrites the file. Every public method that
 * reads or writes is @Synchronized on this object, so these read-modify-write steps do not
 * interleave within the process. New or changed rules always start in HOLD, decide records a
 * non-HOLD decision, resetHold and expireAllowOnce return to HOLD, and revoke clears both stores.
 */
package com.telrevel.app

import android.content.Context
import android.util.AtomicFile
import java.io.File

object DestinationControlStore {
    const val SCHEMA = "gatekeeper-exact-destination-v1"
    const val HOLD_TIMEOUT_MS = 15_000
    private const val PREFS = "gatekeeper_exact_destination_v1"
    private const val FILE_NAME = "gatekeeper-exact-destination-v1.txt"

    fun controlFile(context: Context) = File(context.filesDir, FILE_NAME)
    /**
     * Checks only that the package key exists, so this can be true while snapshot returns null
     * because another field is missing or invalid.
     */
    fun hasStoredRule(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).contains("package")

    // Returns the canonical dotted-quad form, or null for anything else (no leading zeros, each octet 0..255).
    fun parseIpv4(input: String): String? {
        val parts = input.trim().split('.')
        if (parts.size != 4) return null
        return parts.takeIf { p -> p.all { it.isNotEmpty() && it.length <= 3 && (it.length == 1 || it[0] != '0') && it.all(Char::isDigit) && (it.toIntOrNull() ?: 256) in 0..255 } }?.joinToString(".")
    }

    @Synchronized
    fun configure(context: Context, packageName: String, protocol: String, ipv4: String, port: Int): DestinationControlSnapshot {
        // The app's own package can never be the target of a rule.
        require(packageName.isNotBlank() && packageName != context.packageName)
        require(protocol == "TCP" || protocol == "UDP")
        require(parseIpv4(ipv4) == ipv4 && port in 1..65535) { "Exact IPv4 address and port required" }
        val existing = snapshot(context)
        // An identical rule keeps its decision and timestamp and only rewrites the file, which
        // restores it if deleted. Any changed field falls through and resets the rule to HOLD.
        if (existing != null && existing.packageName == packageName && existing.protocol == protocol && existing.ipv4 == ipv4 && existing.port == port) {
            writeFile(context, existing); return existing
        }
        val rule = DestinationControlSnapshot(packageName, protocol, ipv4, port, DestinationDecision.HOLD, System.currentTimeMillis())
        // The file is written before the preferences here, so if persist throws, the file already
        // shows the new HOLD rule while the preferences keep the old one.
        writeFile(context, rule); persist(context, rule); return rule
    }

    @Synchronized
    fun decide(context: Context, decision: DestinationDecision): DestinationControlSnapshot {
        // HOLD is only set through resetHold, or by configure for a new rule.
        require(decision != DestinationDecision.HOLD) { "Use resetHold for a new hold" }
        // Throws IllegalStateException when no complete, valid rule is stored.
        val rule = snapshot(context) ?: error("No exact destination has been selected")
        val updated = rule.copy(decision = decision, decidedAtEpochMs = System.currentTimeMillis())
        persist(context, updated); writeFile(context, updated); return updated
    }

    @Synchronized
    fun resetHold(context: Context): DestinationControlSnapshot? {
        val rule = snapshot(context) ?: return null
        val updated = rule.copy(decision = DestinationDecision.HOLD, decidedAtEpochMs = System.currentTimeMillis())
        persist(context, updated); writeFile(context, updated); return updated
    }

    @Synchronized
    fun expireAllowOnce(context: Context): DestinationControlSnapshot? {
        val rule = snapshot(context) ?: return null
        // Only ALLOW_ONCE goes back to HOLD. Null therefore also means "rule exists but was not
        // ALLOW_ONCE", not just "no rule".
        return if (rule.decision == DestinationDecision.ALLOW_ONCE) resetHold(context) else null
    }

    @Synchronized
    fun revoke(context: Context) {
        // A failed commit throws before the file is deleted, leaving the file in place.
        require(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit())
        AtomicFile(controlFile(context)).delete()
    }

    @Synchronized
    fun snapshot(context: Context): DestinationControlSnapshot? = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).run {
        // Each "?: return null" leaves snapshot itself, because run is inline, so one bad field
        // discards the whole rule. A missing decision falls back to "", which valueOf rejects and
        // runCatching turns into null.
        DestinationControlSnapshot(getString("package", null)?.takeIf { it.isNotBlank() } ?: return null,
            getString("protocol", null)?.takeIf { it == "TCP" || it == "UDP" } ?: return null,
            getString("ipv4", null)?.takeIf { parseIpv4(it) == it } ?: return null,
            getInt("port", 0).takeIf { it in 1..65535} ?: return null,
            runCatching { DestinationDecision.valueOf(getString("decision", "") ?: "") }.getOrNull() ?: return null,
            getLong("decided_at", 0L).takeIf { it > 0 } ?: return null)
    }

    @Synchronized
    fun prepareForForwarding(context: Context, packageName: String): DestinationControlSnapshot? {
        val rule = snapshot(context) ?: return null
        if (rule.packageName != packageName) return null
        // The file is rebuilt from the preferences before forwarding. A rule for another package
        // returns null and leaves the file untouched.
        writeFile(context, rule)
        return rule
    }

    /**
     * commit writes synchronously and returns false on failure, which require turns into an
     * exception.
     */
    private fun persist(context: Context, rule: DestinationControlSnapshot) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        .putString("package", rule.packageName).putString("protocol", rule.protocol).putString("ipv4", rule.ipv4)
        .putInt("port", rule.port).putString("decision", rule.decision.name).putLong("decided_at", rule.decidedAtEpochMs)
        .also { require(it.commit()) { "Exact destination decision was not persisted" } }

    // Control file line: v1|protocol|ipv4|port|decision
    private fun writeFile(context: Context, rule: DestinationControlSnapshot) {
        val primary = AtomicFile(controlFile(context))
        // The package name and timestamp are not written, so the file alone cannot tell which app
        // the rule targets.
        val bytes = "v1|${rule.protocol}|${rule.ipv4}|${rule.port}|${rule.decision.name}\n".toByteArray(Charsets.US_ASCII)
        val out = primary.startWrite()
        // failWrite discards the partial write so the previous file stays intact, then the error
        // is rethrown to the caller.
        try { out.write(bytes); primary.finishWrite(out) } catch (error: Exception) { primary.failWrite(out); throw error }
    }
}
