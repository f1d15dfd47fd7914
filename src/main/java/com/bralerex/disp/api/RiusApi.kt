/*
 * Wraps the dispatcher server's HTTP JSON API behind suspend functions that each switch to the IO
 * dispatcher, build a URL from the shared volatile baseUrl and go through get or postJson and then
 * readResponse. readResponse turns any non-2xx status into an ApiException, so callers receive
 * either a successful body or an exception. Responses are mapped into result types; the building
 * response is walked as nested buildings, connections, devices, groups and diagrams. applySession
 * should run before the other calls so that they use the session's server address.
 */
package com.bralerex.disp.api

import com.bralerex.disp.AppUpdater
import com.bralerex.disp.BuildConfig
import com.bralerex.disp.DiagramDisplay
import com.bralerex.disp.SessionStore
import java.io.BufferedReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object RiusApi {
    /**
     * Used by the setter whenever the assigned address is blank after trimming.
     */
    private const val DEFAULT_BASE_URL = BuildConfig.DISP_BASE_URL

    // Пустое значение возвращает адрес по умолчанию.
    @Volatile
    var baseUrl: String = DEFAULT_BASE_URL
        set(value) {
            // Surrounding whitespace is dropped before the blank check, so assigning "   "
            // restores DEFAULT_BASE_URL rather than keeping an empty address.
            field = value.trim().trimEnd(*charArrayOf()).ifBlank { DEFAULT_BASE_URL }
        }

    fun applySession(session: SessionStore) {
        // Goes through the setter, so a blank session address falls back to the default.
        baseUrl = session.baseUrl
    }

    /**
     * Only the username is trimmed; the password is sent exactly as typed. A non-2xx status
     * surfaces as ApiException from readResponse, and a body that is not a JSON object makes the
     * JSONObject constructor throw.
     */
    suspend fun login(username: String, password: String): LoginResult = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("username", username.trim())
            .put("password", password)
            .toString()
        val json = JSONObject(postJson("$baseUrl/api/users/login-user", body))
        LoginResult(
            success = json.optBoolean("success", false),
            message = json.nullableString("message"),
            username = json.nullableString("username"),
            mode = json.nullableString("mode"),
            passwordType = json.nullableString("passwordType"),
            token = json.nullableString("token"),
            email = json.nullableString("email")
        )
    }

    suspend fun checkUser(username: String, mode: String, token: String): Boolean = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("username", username)
            .put("mode", mode)
            .put("token", token)
            .toString()
        val json = JSONObject(postJson("$baseUrl/api/users/check-user", body))
        // A response that lacks "success" counts as a failed check.
        json.optBoolean("success", false)
    }

    suspend fun loadBuildings(username: String, mode: String): WebDispPayload = withContext(Dispatchers.IO) {
        // Ответ бывает либо массивом зданий, либо объектом buildings + diagram + hideDeviceList.
        val encodedUser = encodePath(username)
        val encodedMode = encodePath(mode)
        // Both path segments are encoded by encodePath, so a space in the username reaches the
        // server as %20.
        val text = get("$baseUrl/api/users/load-buildings/$encodedUser/$encodedMode").trim()
        // The body is treated as the object form only when it starts with "{"; anything else must
        // parse as a JSON array, or JSONArray throws.
        if (text.startsWith("{")) {
            val json = JSONObject(text)
            // An object that has neither key spelling is treated as a server error, reported with
            // code 0 and the server's message when present.
            if (!json.has("buildings") && !json.has("Buildings")) {
                throw ApiException(0, json.nullableString("message") ?: "Ошибка загрузки зданий")
            }
            val arr = json.optJSONArray("buildings") ?: json.optJSONArray("Buildings") ?: JSONArray()
            // The lowercase key is checked first, so when both spellings exist "diagram" wins over
            // "Diagram".
            val (diag, diagRaw) = parseDiagramList(json.optJSONArray("diagram") ?: json.optJSONArray("Diagram") ?: JSONArray())
            // hideDeviceList follows the same rule: the lowercase key wins and the capitalized one
            // is only a fallback.
            WebDispPayload(
                buildings = parseBuildings(arr),
                userDiagrams = diag,
                userDiagramsJson = diagRaw,
                hideDeviceList = json.optBoolean("hideDeviceList", json.optBoolean("HideDeviceList", false))
            )
        } else {
            // The bare array form carries buildings only, so the remaining payload fields keep
            // their defaults.
            WebDispPayload(buildings = parseBuildings(JSONArray(text)))
        }
    }

    suspend fun getValues(username: String, channelIds: List<Int>): GetValueResult = withContext(Dispatchers.IO) {
        val ids = JSONArray()
        channelIds.forEach { ids.put(it) }
        val body = JSONObject().put("username", username).put("channelIds", ids).toString()
        val json = JSONObject(postJson("$baseUrl/GetValue", body))
        val values = mutableListOf<String>()
        // Values keep the response array's order; when "channelValue" is missing the list stays
        // empty rather than failing.
        json.optJSONArray("channelValue")?.let { arr ->
            for (i in 0 until arr.length()) values.add(arr.optString(i, ""))
        }
        GetValueResult(
            success = json.optBoolean("success", false),
            channelValue = values,
            dispEpoch = json.optLong("dispEpoch", 0L),
            uTime = json.optInt("uTime", 0),
            message = json.nullableString("message")
        )
    }

    suspend fun postArc(requestJson: String): String = withContext(Dispatchers.IO) {
        postJson(baseUrl + "", requestJson)
    }

    /**
     * The server's raw response text is returned unparsed for the caller to interpret.
     */
    suspend fun readGroupByDevice(username: String, deviceId: Int, indexGroup: Int): String = withContext(Dispatchers.IO) {
        val encodedUser = encodePath(username)
        get("$baseUrl/ReadGroupByDevice/$encodedUser/$deviceId/$indexGroup")
    }

    suspend fun setChannel(username: String, indexChannel: Int, value: String): String = withContext(Dispatchers.IO) {
        val encodedUser = encodePath(username)
        // The query value uses plain URLEncoder form encoding, where a space becomes "+", unlike
        // the %20 used for path segments.
        val encodedValue = URLEncoder.encode(value, StandardCharsets.UTF_8.name())
        get("$baseUrl/SetChannel/$encodedUser/$indexChannel?value=$encodedValue")
    }

    private fun encodePath(value: String): String {
        // Сегмент пути кодируется в UTF-8, пробел передаётся как %20.
        return URLEncoder.encode(value, StandardCharsets.UTF_8.name()).replace("+", "%20")
    }

    private fun JSONObject.nullableString(key: String): String? {
        // A missing key, an explicit JSON null and a blank string all yield null, so callers test
        // for one case only; for example, "message": "  " gives null.
        if (!has(key) || isNull(key)) return null
        return optString(key).takeIf { it.isNotBlank() }
    }

    private fun parseGroups(d: JSONObject): List<WebGroup> {
        // A device with no "group" array has no groups; a group with no "channels" array gets an
        // empty channel list.
        val groupArr = d.optJSONArray("group") ?: return emptyList()
        val out = ArrayList<WebGroup>(groupArr.length())
        for (i in 0 until groupArr.length()) {
            val g = groupArr.getJSONObject(i)
            val chArr = g.optJSONArray("channels") ?: JSONArray()
            val channels = ArrayList<WebGroupChannel>(chArr.length())
            for (j in 0 until chArr.length()) {
                val ch = chArr.getJSONObject(j)
                val shortName = ch.optString("shortName", "")
                val arc = ch.optBoolean("", false) || ch.optBoolean("", false)
                channels.add(
                    WebGroupChannel(
                        id = ch.optInt(""),
                        name = ch.optString("name", ""),
                        info = ch.optString("info", ""),
                        edit = ch.optBoolean("edit", false),
                        indexChannel = ch.optInt("indexChannel", -1),
                        value = ch.optString("value", ""),
                        decimalPlaced = ch.optInt("decimalPlaced", 0),
                        shortName = shortName,
                        arc
                    )
                )
            }
            // When "indexGroup" is absent, the group's position in the array is used, so the third
            // group gets index 2.
            out.add(WebGroup(g.optString("name", ""), g.optInt("indexGroup", i), channels))
        }
        return out
    }

    /**
     * The raw text of the array is returned beside the parsed list, so callers keep the server's
     * original diagram JSON as well.
     */
    private fun parseDiagramList(arr: JSONArray): Pair<List<WebDiagramInfo>, String> {
        val out = ArrayList<WebDiagramInfo>(arr.length())
        for (i in 0 until arr.length()) {
            val d = arr.getJSONObject(i)
            val isMain = d.optBoolean("isMain", d.optBoolean("IsMain", false))
            val isMainPhone = d.optBoolean("isMainPhone", d.optBoolean("IsMainPhone", false))
            val flagA = d.optBoolean("", d.optBoolean("", false))
            // Example with every other flag false: isMain=true and isMainPhone=false give
            // mainPhone, mainPc and main all true; isMainPhone=true gives mainPhone and main true
            // but mainPc false.
            val mainPhone = flagA || isMainPhone || isMain
            val flagB = d.optBoolean("", d.optBoolean("", false))
            val mainPc = flagB || (!isMainPhone && isMain)
            val flagC = d.optBoolean("", d.optBoolean("", false))
            val main = isMainPhone || (!flagC && isMain)
            // A missing display setting is passed to DiagramDisplay.normalize as "both".
            val displayOn = DiagramDisplay.normalize(
                d.optString("displayOn", d.optString("DisplayOn", "both"))
            )
            out.add(
                WebDiagramInfo(
                id = d.optInt("", d.optInt("", 0)),
                name = d.optString("name", d.optString("Name", "")),
                isPopup = d.optBoolean("isPopup", d.optBoolean("IsPopup", false)),
                isMainPhone = mainPhone,
                isMainPc = mainPc,
                isMain = main,
                displayOn = displayOn
            )
        )
        }
        val raw = arr.toString()
        return out to raw
    }

    private fun parseDiagrams(d: JSONObject): Pair<List<WebDiagramInfo>, String> {
        // Принимаем оба написания ключа: diagram и Diagram.
        return parseDiagramList(d.optJSONArray("diagram") ?: d.optJSONArray("Diagram") ?: JSONArray())
    }

    /**
     * Walks building, then connect, then device; a missing "connect" or "device" array counts as
     * empty, while an element that is not a JSON object makes getJSONObject throw.
     */
    private fun parseBuildings(arr: JSONArray): List<WebBuilding> {
        val buildings = ArrayList<WebBuilding>(arr.length())
        for (b in 0 until arr.length()) {
            val bo = arr.getJSONObject(b)
            val connArr = bo.optJSONArray("connect") ?: JSONArray()
            val connections = ArrayList<WebConnect>(connArr.length())
            for (c in 0 until connArr.length()) {
                val co = connArr.getJSONObject(c)
                val devArr = co.optJSONArray("device") ?: JSONArray()
                val devices = ArrayList<WebDevice>(devArr.length())
                for (dIdx in 0 until devArr.length()) {
                    val dev = devArr.getJSONObject(dIdx)
                    // Diagrams can be attached to each device as well as to each building, and
                    // both levels are parsed the same way.
                    val (devDiagrams, devDiagramsRaw) = parseDiagrams(dev)
                    devices.add(
                        WebDevice(
                            id = dev.optInt(""),
                            name = dev.optString("name", ""),
                            sn = dev.optString("", ""),
                            topr = dev.optString("topr", ""),
                            tout = dev.optString("tout", ""),
                            iIndexSt = dev.optInt("iIndexSt", -1),
                            iIndexConnectSt = dev.optInt("iIndexConnectSt", -1),
                            indexBuilding = dev.optInt("indexBuilding", 0),
                            indexConnect = dev.optInt("indexConnect", 0),
                            indexDevice = dev.optInt("indexDevice", 0),
                            connectName = dev.optString("connectName", ""),
                            group = parseGroups(dev),
                            diagram = devDiagrams,
                            diagramsJson = devDiagramsRaw
                        )
                    )
                }
                connections.add(
                    WebConnect(
                        name = co.optString("name", ""),
                        indexBuilding = co.optInt("indexBuilding", 0),
                        indexConnect = co.optInt("indexConnect", 0),
                        device = devices
                    )
                )
            }
            val (buildingDiagrams, buildingDiagramsRaw) = parseDiagrams(bo)
            // indexBuilding falls back to the building's position in the array when neither key
            // spelling is present.
            buildings.add(
                WebBuilding(
                    name = bo.optString("name", ""),
                    coordinates = bo.optString("coordinates", ""),
                    control = bo.optBoolean("control", false),
                    connect = connections,
                    diagram = buildingDiagrams,
                    diagramsJson = buildingDiagramsRaw,
                    indexBuilding = bo.optInt("indexBuilding", bo.optInt("IndexBuilding", b))
                )
            )
        }
        return buildings
    }

    suspend fun fetchAppVersion(): AppUpdater.RemoteVersion = withContext(Dispatchers.IO) {
        val text = get("$baseUrl/download/version.json")
        val json = JSONObject(text)
        val versionCode = json.optInt("versionCode", json.optInt("VersionCode", 0))
        val versionName = json.optString("versionName", json.optString("VersionName", ""))
        // A missing "apk" key falls back to the file name "dispatcher.apk".
        val apk = json.optString("apk", json.optString("Apk", "dispatcher.apk")).trim()
        // An absolute http or https address is used unchanged, a value starting with "/" is
        // appended to baseUrl, and a bare file name such as "app.apk" resolves to baseUrl +
        // "/download/app.apk".
        val apkUrl = when {
            apk.startsWith("http://", ignoreCase = true) || apk.startsWith("https://", ignoreCase = true) -> apk
            apk.startsWith("/") -> "$baseUrl$apk"
            else -> "$baseUrl/download/$apk"
        }
        AppUpdater.RemoteVersion(
            versionCode = versionCode,
            versionName = versionName.ifBlank { versionCode.toString() },
            apkUrl = apkUrl
        )
    }

    private fun get(url: String): String {
        // Таймауты: 20 с на соединение, 45 с на чтение.
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 20_000
            readTimeout = 45_000
            setRequestProperty("Accept", "application/json")
        }
        return readResponse(conn)
    }

    private fun postJson(url: String, body: String): String {
        // Payload остаётся в теле запроса в виде JSON в UTF-8.
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 20_000
            readTimeout = 45_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
        }
        // The body must be written before readResponse asks for the status code, because asking
        // for the status sends the request; the writer is closed so that the body is flushed.
        OutputStreamWriter(conn.outputStream, StandardCharsets.UTF_8).use { it.write(body) }
        return readResponse(conn)
    }

    private fun readResponse(conn: HttpURLConnection): String {
        // Для ошибок читаем errorStream и берём message из JSON, если он есть.
        val code = conn.responseCode
        // For non-2xx statuses the error stream is read, falling back to the input stream; if that
        // also throws, there is no stream and the text is empty.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream ?: try { conn.inputStream } catch (_: Exception) { null }
        val text = stream?.bufferedReader(StandardCharsets.UTF_8)?.use(BufferedReader::readText).orEmpty()
        if (code !in 200..299) {
            val msg = runCatching {
                if (text.isNotBlank() && text.trimStart().startsWith("{")) JSONObject(text).nullableString("message") else null
            }.getOrNull() ?: if (code == 404) "Ресурс не найден (HTTP 404)" else "HTTP $code"
            throw ApiException(code, msg)
        }
        return text
    }

}
