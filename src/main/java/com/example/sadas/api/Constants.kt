package com.example.sadas.api

const val DEV_API_HOST = "http://192.168.2.112:9090/"
const val RELEASE_API_HOST = "https://203.0.113.10:9100/"
const val TEST_API_HOST = "http://203.0.113.10:19190/"

const val USER_PRIVACY_POLICY_URL = "http://203.0.113.10:8881/agreement?id=2"
const val USER_SERVICE_POLICY_URL = "http://203.0.113.10:8881/agreement?id=1"
const val USER_SHARE_DATA_POLICY_URL = "http://203.0.113.10:8881/agreement?id=5"
const val VIP_SERVICE_POLICY_URL = "http://203.0.113.10:8881/agreement?id=0"

/**
 * [url] with its scheme, host and port replaced by the system property sada.api.host (e.g.
 * "http://127.0.0.1:8080/") when it is set; the committed addresses above are the defaults.
 */
fun withApiHost(url: String): String = System.getProperty("sada.api.host")?.let { host ->
    url.replaceFirst(Regex("^https?://[^/]+/"), host.trimEnd('/') + "/")
} ?: url
