/*
 * Maps a hostname to a fixed recipient identity using an in-memory, ordered list of domain-suffix
 * rules, with no I/O or network access. resolve normalizes the input, walks the rules from the
 * top, and copies the first matching rule's fields into a RecipientIdentity together with two
 * fixed literals. The rule list is built once, when the object is first used, and is never
 * modified afterwards, so every call reads the same data. Where suffixes overlap, a rule's
 * position in the list is the only thing that decides which identity a host receives.
 */
package com.telrevel.app

import java.util.Locale

/**
 * On-device recipient identity map built from local domain-suffix rules.
 */
object RecipientResolver {
    /**
     * As a const val this string is inlined at compile time into any code that reads it, so
     * callers compiled separately see a new value only after they are recompiled; resolve itself
     * never reads it.
     */
    const val RULESET_VERSION = "2026-09-04-v4"

    // The first rule with a suffix equal to the host, or a parent domain of it, wins.
    fun resolve(hostname: String?): RecipientIdentity? {
        // Null, blank or dots-only input returns null before any rule is tried, so matching never
        // runs on an empty host. For example, "..." loses both trailing dots, becomes blank and
        // yields null, while " CDN.Example.NET. " becomes "cdn.example.net".
        val host = hostname.normalize() ?: return null
        // Rules are scanned in list order and the first hit ends the search. Suffixes are compared
        // exactly as written, without normalizing, so they must already be lowercase and have no
        // trailing dot. Requiring a dot before the suffix makes "a.b.example.com" match
        // "example.com" but keeps "badexample.com" from matching it. A host that no suffix covers
        // gives null through the safe call below. Each call is a linear scan over every suffix of
        // every rule until a match, with nothing cached between calls.
        return rules
            .firstOrNull { rule -> rule.suffixes.any { host == it || host.endsWith(".$it") } }
            ?.let {
                // Arguments are passed by position, so their order must follow the constructor's
                // parameter order. The fourth and fifth values are the same literals for every
                // match. The other six values come straight from the matched rule, including the
                // default evidence fields when that rule left them unset.
                RecipientIdentity(
                    it.organization,
                    it.service,
                    it.category,
                    "HIGH",
                    "LOCAL_DOMAIN_RULE",
                    it.consentReviewEligible,
                    it.evidenceRef,
                    it.evidenceCapturedAt,
                )
            }
    }

    /**
     * Only surrounding whitespace and trailing dots are removed. Leading dots and inner characters
     * are kept, so ".example.com" still matches the suffix "example.com" through the dot-prefixed
     * endsWith check. Every trailing dot goes, not just one. Locale.ROOT keeps the lowercasing the
     * same whatever the device's default locale is.
     */
    private fun String?.normalize(): String? = this?.trim()?.trimEnd('.')?.lowercase(Locale.ROOT)?.takeIf { it.isNotBlank() }

    /**
     * One table entry maps any host equal to, or under, one of its suffixes to this identity. A
     * rule that sets only the first four fields gets false for consentReviewEligible, the shared
     * legacy evidence reference, and a null capture value.
     */
    private data class Rule(
        val suffixes: List<String>,
        val organization: String,
        val service: String,
        val category: String,
        val consentReviewEligible: Boolean = false,
        val evidenceRef: String = "LEGACY_LOCAL_RULESET",
        val evidenceCapturedAt: String? = null,
    )

    /**
     * Order matters because resolve stops at the first match. Every rule for a specific subdomain
     * sits above any later rule that names its parent domain. For example, the two
     * event-measurement hosts come before the bare parent domain they belong to, and the single
     * frontend-observability host comes before the final rule covering its parent. A host under
     * one of those subdomains therefore gets the narrower identity, and other hosts under the same
     * parent fall through to the broader entry. Moving a broad suffix above a narrower one would
     * silently hide the narrower rule. Entries near the end supply their own evidence reference
     * and capture string instead of the defaults.
     */
    private val rules = listOf(
        Rule(listOf("youtube.com", "ytimg.com", "googlevideo.com", "ggpht.com"), "Google LLC", "YouTube", "Video / media"),
        Rule(listOf("doubleclick.net", "googleadservices.com", "googlesyndication.com"), "Google LLC", "Google Ads", "Advertising / measurement"),
        Rule(listOf("googletagmanager.com", "analytics.google.com"), "Google LLC", "Google Analytics / Tag Manager", "Analytics / measurement"),
        Rule(listOf("googleapis.com", "gstatic.com", "googleusercontent.com", "google.com", "ampproject.org"), "Google LLC", "Google infrastructure", "Platform / content delivery"),
        Rule(listOf("samsung.com", "samsungapps.com"), "Samsung Electronics", "Samsung service", "Device / browser service"),
        Rule(listOf("hubspot.com", "hs-analytics.net", "hs-banner.com", "hs-scripts.com"), "HubSpot, Inc.", "HubSpot", "Analytics / marketing"),
        Rule(listOf("linkedin.com", "licdn.com"), "LinkedIn Corporation / Microsoft", "LinkedIn", "Social / advertising"),
        Rule(listOf("cloudflare.com", "cloudflareinsights.com"), "Cloudflare, Inc.", "Cloudflare", "Network / analytics"),
        Rule(listOf("wp.com", "gravatar.com", "wordpress.com"), "Automattic, Inc.", "WordPress / Gravatar", "Publishing / identity"),
        Rule(listOf("chimpstatic.com", "mailchimp.com"), "Intuit Inc.", "Mailchimp", "Marketing / content delivery"),
        Rule(listOf("scorecardresearch.com"), "Comscore, Inc.", "ScorecardResearch", "Audience measurement"),
        Rule(listOf("ads-twitter.com", "twitter.com", "twimg.com", "x.com"), "X Corp.", "X / Twitter", "Social / advertising"),
        Rule(listOf("adthrive.com"), "Raptive", "Raptive advertising", "Advertising"),
        Rule(listOf("debugbear.com"), "DebugBear", "DebugBear", "Performance monitoring"),
        Rule(listOf("visualcapitalist.com"), "Visual Capitalist", "Visual Capitalist", "Publisher / first-party content"),
        Rule(listOf("nike.com", "nikecdn.com", "nikecloud.com"), "NIKE, Inc.", "Nike", "First-party commerce / analytics"),
        Rule(listOf("facebook.com", "facebook.net", "fbcdn.net"), "Meta Platforms, Inc.", "Facebook / Meta", "Social / analytics"),
        Rule(listOf("reddit.com", "redd.it"), "Reddit, Inc.", "Reddit", "Social / advertising"),
        Rule(listOf("klarna.com", "klarnaevt.com", "klarnacdn.net"), "Klarna", "Klarna", "Payments / commerce analytics"),
        Rule(listOf("pinterest.com", "pinimg.com"), "Pinterest, Inc.", "Pinterest", "Social / advertising"),
        Rule(listOf("bing.com", "bing.net"), "Microsoft Corporation", "Microsoft Bing", "Search / advertising"),
        Rule(listOf("onetrust.com", "cookielaw.org"), "OneTrust, LLC", "OneTrust", "Consent / privacy management"),
        Rule(listOf("demdex.net", "adobedtm.com", "everesttech.net"), "Adobe Inc.", "Adobe Experience Cloud", "Advertising / analytics"),
        Rule(listOf("newrelic.com"), "New Relic, Inc.", "New Relic", "Application monitoring / analytics"),
        Rule(
            listOf("nr-data.net"),
            "New Relic, Inc.",
            "New Relic Browser Monitoring ingest",
            "Application monitoring / analytics",
            consentReviewEligible = true,
        ),
        Rule(
            listOf("az.contentsquare.net"),
            "Contentsquare",
            "Contentsquare Experience Analytics",
            "Experience analytics",
            consentReviewEligible = true,
        ),
        Rule(
            listOf("btttag.com"),
            "Blue Triangle Technologies, Inc.",
            "Blue Triangle real-user monitoring",
            "Performance monitoring / analytics",
            consentReviewEligible = true,
        ),
        Rule(
            listOf("singular.net", "sng.link"),
            "Singular",
            "Singular",
            "Mobile attribution / analytics",
        ),
        Rule(
            listOf("adsrvr.org"),
            "The Trade Desk, Inc.",
            "The Trade Desk",
            "Advertising",
        ),
        Rule(
            listOf("go-mpulse.net"),
            "Akamai Technologies",
            "Akamai mPulse",
            "Performance monitoring",
        ),
        Rule(
            listOf("tapad.com"),
            "Tapad / Experian",
            "Tapad",
            "Advertising / identity resolution",
        ),
        Rule(
            listOf("tr.snapchat.com", "tr6.snapchat.com"),
            "Snap Inc.",
            "Snap conversion measurement",
            "Advertising / measurement",
            consentReviewEligible = true,
        ),
        Rule(
            listOf(
                "sdk.iad-01.braze.com",
                "sdk.iad-02.braze.com",
                "sdk.iad-03.braze.com",
                "sdk.iad-04.braze.com",
                "sdk.iad-05.braze.com",
                "sdk.iad-06.braze.com",
                "sdk.iad-07.braze.com",
                "sdk.iad-08.braze.com",
                "sdk.us-10.braze.com",
                "sdk.fra-01.braze.eu",
                "sdk.fra-02.braze.eu",
                "sdk.au-01.braze.com",
                "sdk.id-01.braze.com",
                "sdk.jp-01.braze.com",
                "sdk.kr-01.braze.com",
            ),
            "Braze, Inc.",
            "Braze SDK",
            "Customer engagement / marketing analytics",
            consentReviewEligible = true,
        ),
        Rule(
            listOf(
                "st.dynamicyield.com",
                "st-eu.dynamicyield.com",
                "async-px.dynamicyield.com",
                "async-px-eu.dynamicyield.com",
            ),
            "Dynamic Yield",
            "Dynamic Yield personalization telemetry",
            "Personalization / analytics",
            consentReviewEligible = true,
        ),
        Rule(
            listOf("ingesteer.services-prod.nsvcs.net"),
            "Netlify, Inc.",
            "Netlify Real User Monitoring",
            "Application monitoring / analytics",
            consentReviewEligible = true,
        ),
        Rule(
            listOf("faro.tools.finishline.com"),
            "JD Sports Fashion plc / Finish Line",
            "Finish Line frontend observability",
            "Application monitoring / analytics",
            consentReviewEligible = true,
        ),
        Rule(
            listOf("api.bluecore.app", "api.bluecore.com", "onsitestats.bluecore.com"),
            "Bluecore, Inc.",
            "Bluecore behavioral event collection",
            "Retail personalization / marketing analytics",
            consentReviewEligible = true,
        ),
        Rule(
            listOf("site.bluecore.com", "siteassets.bluecore.com"),
            "Bluecore, Inc.",
            "Bluecore onsite personalization runtime",
            "Personalization / content delivery",
        ),
        Rule(listOf("utt.impactcdn.com"), "impact.com", "impact.com Universal Tracking Tag delivery", "Affiliate measurement / script delivery"),
        Rule(listOf("footlocker.8s4u9r.net"), "impact.com / Foot Locker affiliate program", "Foot Locker affiliate click attribution", "Affiliate / creator measurement", consentReviewEligible = true),
        Rule(listOf("prod.search.cimulate.ai"), "Cimulate", "Cimulate commerce search", "Functional product search"),
        Rule(listOf("api.bazaarvoice.com", "network-a.bazaarvoice.com", "display.ugc.bazaarvoice.com", "apps.bazaarvoice.com"), "Bazaarvoice, Inc.", "Bazaarvoice ratings and user-generated content", "Commerce content / reviews"),
        Rule(listOf("track.coherentpath.com"), "Movable Ink / Coherent Path", "Coherent Path behavioral signal collection", "Marketing personalization / analytics", consentReviewEligible = true),
        Rule(listOf("rs.fullstory.com"), "Fullstory, Inc.", "Fullstory behavioral session capture", "Experience analytics", consentReviewEligible = true),
        Rule(listOf("tvspix.com"), "tvScientific by Pinterest", "tvScientific conversion measurement", "Advertising / measurement", consentReviewEligible = true),
        Rule(listOf("ads.undertone.com"), "Perion / Undertone", "Undertone ad delivery", "Advertising / content delivery"),
        Rule(listOf("cdn.rudderlabs.com", "api.rudderstack.com"), "RudderStack, Inc.", "RudderStack web SDK and source configuration", "Analytics infrastructure / SDK delivery"),
        Rule(listOf("trk.ometria.com"), "Ometria", "Ometria ecommerce tracking", "Marketing personalization / analytics", consentReviewEligible = true),
        Rule(listOf("cdn.granify.com"), "Granify", "Granify contextual commerce runtime", "Personalization / content delivery"),
        Rule(listOf("footlocker-ca-api.live.exchangesolutions.com", "footlocker-esengage.live.exchangesolutions.com"), "Exchange Solutions / Foot Locker", "Foot Locker personalization service", "Loyalty / personalization functionality"),
        Rule(listOf("assets.queue-it.net"), "Queue-it", "Queue-it waiting-room assets", "Traffic management / content delivery"),
        Rule(listOf("tagtracking.vibescm.com"), "Vibes Media, LLC", "Vibes tag runtime", "Mobile marketing / script delivery"),
        Rule(listOf("t.contentsquare.net"), "Contentsquare", "Contentsquare tracking-tag delivery", "Experience analytics / script delivery"),
        Rule(listOf("tags.creativecdn.com"), "RTB House", "RTB House advertising-tag delivery", "Advertising / tag delivery"),
        Rule(listOf("www.footlocker.com", "images.footlocker.com"), "Foot Locker, Inc.", "Foot Locker storefront and images", "First-party commerce / content delivery"),
        Rule(listOf("us.i.posthog.com"), "PostHog, Inc.", "PostHog US ingestion", "Product analytics / event ingestion", consentReviewEligible = true),
        Rule(listOf("analytics-ipv6.tiktokw.us"), "TikTok / ByteDance", "TikTok Pixel IPv6 analytics", "Advertising / conversion measurement", consentReviewEligible = true),
        Rule(listOf("queue.simpleanalyticscdn.com"), "Simple Analytics", "Simple Analytics collection queue", "Privacy analytics / event ingestion", consentReviewEligible = true),
        Rule(listOf("m.stripe.com", "m.stripe.network", "q.stripe.com"), "Stripe, Inc.", "Stripe fraud-prevention signal collection", "Payments / fraud prevention telemetry", consentReviewEligible = true),
        Rule(listOf("t.vibe.co"), "Vibe.co", "Vibe advertising measurement", "Advertising / attribution measurement", consentReviewEligible = true),
        Rule(listOf("r.stripe.com"), "Stripe, Inc.", "Stripe infrastructure", "Payments / functional infrastructure"),
        Rule(listOf("api.stripe.com", "merchant-ui-api.stripe.com"), "Stripe, Inc.", "Stripe API / merchant UI", "Payments / functional API"),
        Rule(listOf("assets.clickfunnels.com"), "ClickFunnels / Etison LLC", "ClickFunnels assets", "First-party content delivery"),
        Rule(listOf("app.clickfunnels.com"), "ClickFunnels / Etison LLC", "ClickFunnels application", "First-party application"),
        Rule(
            listOf("la-vid-events.taboola.com", "la-trc-events.taboola.com"),
            "Taboola, Inc.",
            "Taboola event measurement",
            "Advertising / conversion measurement",
            consentReviewEligible = true,
            evidenceRef = "TABOOLA_PIXEL_DOCS_2026-09-04",
            evidenceCapturedAt = "2026-09-04",
        ),
        Rule(
            listOf("taboola.com"),
            "Taboola, Inc.",
            "Taboola advertising platform",
            "Advertising / content delivery",
            evidenceRef = "TABOOLA_PLATFORM_DOCS_2026-09-04",
            evidenceCapturedAt = "2026-09-04",
        ),
        Rule(
            listOf("adnxs.com"),
            "Microsoft Corporation / Xandr",
            "Microsoft Advertising / Xandr",
            "Advertising / impression infrastructure",
            evidenceRef = "MICROSOFT_XANDR_DOCS_2026-09-04",
            evidenceCapturedAt = "2026-09-04",
        ),
        Rule(
            listOf("crwdcntrl.net"),
            "Lotame Solutions, Inc.",
            "Lotame audience and identity platform",
            "Audience data / identity infrastructure",
            evidenceRef = "LOTAME_LIGHTNING_TAG_DOCS_2026-09-04",
            evidenceCapturedAt = "2026-09-04",
        ),
        Rule(
            listOf("indigitall.com"),
            "indigitall",
            "indigitall customer engagement platform",
            "Customer engagement / device API",
            evidenceRef = "INDIGITALL_API_DOCS_2026-09-04",
            evidenceCapturedAt = "2026-09-04",
        ),
        Rule(
            listOf("blueconic.net"),
            "BlueConic",
            "BlueConic customer data platform",
            "Customer profile / personalization infrastructure",
            evidenceRef = "BLUECONIC_JS_API_2026-09-04",
            evidenceCapturedAt = "2026-09-04",
        ),
        Rule(
            listOf("optidigital.com"),
            "Opti Digital",
            "Opti Digital publisher monetization",
            "Programmatic advertising / publisher infrastructure",
            evidenceRef = "OPTIDIGITAL_PREBID_KB_2026-09-04",
            evidenceCapturedAt = "2026-09-04",
        ),
        Rule(
            listOf("criteo.com"),
            "Criteo",
            "Criteo advertising platform",
            "Advertising / identity and delivery infrastructure",
            evidenceRef = "CRITEO_FIRST_PARTY_CONTEXT_2026-09-04",
            evidenceCapturedAt = "2026-09-04",
        ),
        Rule(listOf("finishline.com", "jdsports.com"), "JD Sports Fashion plc / Finish Line", "JD Sports / Finish Line", "First-party commerce"),
    )
}
