/*
 * Masks sensitive pieces of a text by passing it through a fixed pipeline of stages. filter first
 * rewrites URLs with maskUrl, then rewrites prefixed and bare IP matches through maskIp, then
 * ports through maskPort, and finally payloads through maskProtocolData. Each stage works on the
 * previous stage's output, so URLs are already masked when the IP and port stages see them. If any
 * stage throws, filter returns the original input, while maskProtocolData keeps whatever it had
 * masked so far. The object holds no state.
 */
package com.calnolia.xtplushpaper.utils

// Masks IPs, ports, URLs and protocol payloads in text before it is shown or logged.
object SensitiveInfoFilter {
    private fun maskIp(ip: String): String {
        return if (ip.matches(Regex(""))) {
            ip.split(".").let { parts ->
                if (parts.size == 4) {
                    "*.${parts[1]}.${parts[2]}.*"
                } else {
                    "***.***.***.***"
                }
            }
        } else {
            ip
        }
    }

    private fun maskPort(text: String): String {
        return text.replace(Regex(""), ":***")
    }

    // Keeps the scheme and the last path segment, hides host and the rest of the path.
    private fun maskUrl(url: String): String {
        // If the replacement throws, a fixed placeholder is returned instead of the input.
        return try {
            url.replace(Regex("(https?://)([^/\\s]+)(/.*)?"), { match ->
                val scheme = match.groupValues[1]
                val path = match.groupValues.getOrNull(3) ?: ""
                if (path.isNotEmpty()) {
                    val pathParts = path.trimStart(*charArrayOf()).split(*charArrayOf())
                    if (pathParts.size >= 1 && pathParts.last().isNotEmpty()) {
                        "$scheme***/***/${pathParts.last()}"
                    } else {
                        "$scheme***/***"
                    }
                } else {
                    "$scheme***/***"
                }
            })
        } catch (e: Exception) {
            "***://***"
        }
    }

    // On failure, returns the text as masked up to the failing step.
    private fun maskProtocolData(text: String): String {
        var result = text

        try {
            result = result.replace(Regex(""), { match ->
                val hex = match.value
                // Matches shorter than 100 characters are rewritten field by field and keep each
                // key. Longer matches collapse to "{***}".
                if (hex.length < 100) {
                    hex.replace(Regex(""), { m ->
                        val key = m.groupValues[1]
                        val value = m.groupValues[2]
                        "\"$key" + ""
                    })
                } else {
                    "{***}"
                }
            })

            result = result.replace(Regex(""), { match ->
                val content = match.value.trim()
                val parts = content.split(Regex(""))
                    .filter { it.isNotEmpty() }
                // For example, six parts "a b c d e f" give "a b ... f (6 bytes)", three parts "a
                // b c" give "a ... c", and two or fewer give "***".
                if (parts.size > 4) {
                    "${parts.take(2).joinToString(" ")} ... ${parts.takeLast(1).joinToString(" ")} (${parts.size} bytes)"
                } else if (parts.size > 2) {
                    "${parts.first()} ... ${parts.last()}"
                } else {
                    "***"
                }
            })

            result = result.replace(Regex(""), { match ->
                val content = match.value
                // A 24-character match keeps its first 4 and last 4 characters plus "(base64)".
                // Matches of 20 or fewer characters become "***".
                if (content.length > 20) {
                    "${content.take(4)}...${content.takeLast(4)}(base64)"
                } else {
                    "***"
                }
            })

            result = result.replace(Regex(""), { match ->
                val firstPart = match.groupValues[1]
                // Only the first 4 characters of group 1 and the last 4 of group 5 survive, with
                // fixed asterisk groups in between.
                val lastPart = match.groupValues[5]
                "${firstPart.take(4)}****-****-****-****-****${lastPart.takeLast(4)}"
            })

        } catch (e: Exception) {
        }

        return result
    }

    fun filter(text: String): String {
        // Blank text skips every stage and comes back unchanged.
        if (text.isBlank()) return text

        return try {
            var result = text

            result = result.replace(Regex("(https?://[^\\s]+)"), { match ->
                maskUrl(match.value)
            })

            // The captured prefix is kept and the IP is masked. ":***" is appended whether or not
            // a port was present.
            result = result.replace(Regex(""), { match ->
                val prefix = match.groupValues[1]
                val ip = match.groupValues[2]
                "$prefix${maskIp(ip)}:***"
            })

            result = result.replace(Regex(""), { match ->
                maskIp(match.value)
            })

            result = maskPort(result)

            result = maskProtocolData(result)

            result
        } catch (e: Exception) {
            // On any failure the caller gets the original, unmasked text.
            text
        }
    }

    fun filterSensitiveInfo(text: String): String {
        return filter(text)
    }
}
