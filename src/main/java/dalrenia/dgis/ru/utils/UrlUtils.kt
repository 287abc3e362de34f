/*
 * Prepares URLs for logging by masking the values of query parameters listed as sensitive, and
 * checks whether a URL points to the same host as DebugConfig.baseUrl. sanitizeForLogging rebuilds
 * the query only when at least one listed parameter is present and otherwise returns the input
 * unchanged. isTrusted rejects the app's own scheme and then compares hosts.
 */
package dalrenia.dgis.ru.utils

import android.net.Uri
import java.net.MalformedURLException
import java.net.URL
import timber.log.Timber

class UrlUtils {
    companion object {
        /**
         * Список параметров запроса, которые считаются чувствительными и требуют маскировки при логировании.
         */
        private val SENSITIVE_QUERY_PARAMS = setOf(
            "message", "text", "query", "q", "email", "phone", "name",
            "comment", "body", "content", "description"
        )

        /**
         * Безопасно удаляет чувствительные параметры из URL перед выводом в логи.
         * @param url Полный URL для обработки
         * @return Безопасный URL для логирования
         */
        fun sanitizeForLogging(url: String?): String {
            if (url.isNullOrBlank()) return url ?: ""
            return try {
                val uri = Uri.parse(url)

                // Names are lowercased before the lookup, so Q and q are both masked.
                val hasSensitiveParam = uri.queryParameterNames.any { paramName ->
                    SENSITIVE_QUERY_PARAMS.contains(paramName.lowercase())
                }

                if (!hasSensitiveParam) return url
                // Clearing the query and appending the parameters again keeps the scheme, path and
                // fragment. For ?q=cats&page=2 the output keeps page=2 and puts the marker in
                // place of cats. A name repeated in the input appears once, with its first value.
                val builder = uri.buildUpon().clearQuery()
                for (paramName in uri.queryParameterNames) {
                    val value = if (SENSITIVE_QUERY_PARAMS.contains(paramName.lowercase())) {
                        "[REDACTED]"
                    } else {
                        uri.getQueryParameter(paramName) ?: ""
                    }
                    builder.appendQueryParameter(paramName, value)
                }

                builder.build().toString()

            } catch (e: Exception) {
                Timber.e(e, "sanitizeForLogging: failed to parse URL")
                // If parsing throws, everything after the first ? is replaced by a single marker,
                // so a/b?x=1 becomes a/b?[REDACTED]; a URL without ? is returned as it is.
                val base = url.substringBefore('?')
                if (base != url) "$base?[REDACTED]" else base
            }
        }

        fun isTrusted(url: String?): Boolean {
            // Custom app scheme URLs are never trusted
            if (!url.isNullOrBlank() && url.startsWith("dalrenia://")) {
                return false
            }

            val baseHost = URL(DebugConfig.baseUrl).host
            val urlHost = parseUrlSafely(url)?.host
            // Null, blank or unparsable input gives a null host and so returns false; otherwise
            // the hosts must match exactly.
            return urlHost != null && urlHost == baseHost
        }

        private fun parseUrlSafely(url: String?): URL? {
            return try {
                url?.let { URL(it) }
            } catch (e: MalformedURLException) {
                Timber.e(
                    e,
                    "Parse URL exception: %s",
                    url
                )
                null
            }
        }
    }
}
