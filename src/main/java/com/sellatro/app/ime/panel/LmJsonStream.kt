package com.sellatro.app.ime.panel

import java.io.Reader
import org.json.JSONObject

/**
 * Forward-only JSON reader for LM streams. It reads one character at a time from [reader]
 * without buffering the input, and keeps number text as written until the caller interprets it.
 */
internal class LmJsonStream(private val reader: Reader) {
    /**
     * This is a one-character lookahead that holds -1 at end of input. The position counts
     * consumed characters, for error messages.
     */
    private var next = reader.read()
    private var position = 0L

    private fun advance(): Int {
        val character = next
        next = reader.read()
        position += 1
        return character
    }

    private fun whitespace() {
        while (next == ' '.code || next == '\t'.code || next == '\n'.code || next == '\r'.code) {
            advance()
        }
    }

    private fun fail(): Nothing = throw IllegalArgumentException(
        "Invalid LM JSON near character $position"
    )

    private fun expect(token: Char) {
        whitespace()
        if (advance() != token.code) fail()
    }

    fun isObject(): Boolean {
        whitespace()
        return next == '{'.code
    }

    /** Streams one object's fields, calling [field] with each key while positioned at its value. */
    fun objectFields(field: (String) -> Unit) {
        expect('{')
        whitespace()
        // Keys are tracked only when the platform JSONObject rejects repeats, so both accept the
        // same documents.
        val keys = if (repeatedKeysAreInvalid) HashSet<String>() else null
        if (next == '}'.code) {
            advance()
            return
        }
        while (true) {
            val key = string()
            if (keys != null && !keys.add(key)) fail()
            expect(':')
            // The callback must consume exactly one value, or the following ',' or '}' check
            // fails.
            field(key)
            whitespace()
            when (advance()) {
                ','.code -> continue
                '}'.code -> return
                else -> fail()
            }
        }
    }

    /** Reads one JSON string, returning it only when [collect] asks for the value. */
    fun string(collect: Boolean = true): String {
        expect('"')
        val value = if (collect) StringBuilder() else null
        while (true) {
            val character = advance()
            if (character < 0) fail()
            // When collect is false, this returns an empty string.
            if (character == '"'.code) return value?.toString().orEmpty()
            if (character == '\\'.code) {
                when (val escaped = advance()) {
                    '"'.code, '\\'.code, '/'.code -> value?.append(escaped.toChar())
                    'b'.code -> value?.append('\b')
                    'f'.code -> value?.append('\u000C')
                    'n'.code -> value?.append('\n')
                    'r'.code -> value?.append('\r')
                    't'.code -> value?.append('\t')
                    'u'.code -> {
                        var code = 0
                        repeat(4) {
                            // Character.digit(-1, 16) is -1, so a truncated escape fails here.
                            val digit = Character.digit(advance(), 16).also { if (it < 0) fail() }
                            code = (code shl 4) or digit
                        }
                        // Each escape becomes one UTF-16 unit, so a surrogate pair needs two
                        // escapes.
                        value?.append(code.toChar())
                    }
                    else -> fail()
                }
            } else {
                // Raw control characters must be escaped.
                if (character < 0x20) fail()
                value?.append(character.toChar())
            }
        }
    }

    private fun token(): String {
        whitespace()
        val value = StringBuilder()
        while (
            next >= 0 && next != ' '.code && next != '\t'.code &&
            next != '\n'.code && next != '\r'.code && next != ','.code &&
            next != '}'.code && next != ']'.code
        ) {
            value.append(advance().toChar())
        }
        if (value.isEmpty()) fail()
        val text = value.toString()
        // This accepts null, true, false, or any text Kotlin parses as a Double.
        if (text !in listOf("null", "true", "false") && text.toDoubleOrNull() == null) fail()
        return text
    }

    /** Reads one value as a number; anything that is not a number yields [fallback]. */
    fun number(fallback: Double): Double {
        whitespace()
        return when (next) {
            '"'.code -> string().toDoubleOrNull()
            '{'.code, '['.code -> null.also { skip() }
            else -> token().toDoubleOrNull()
        } ?: fallback
    }

    /** Reads one value as an Int counter; arrays and objects count as 0. */
    fun count(): Int {
        whitespace()
        return when (next) {
            '"'.code -> JSONObject().put("n", string()).optInt("n")
            '{'.code, '['.code -> {
                skip()
                0
            }
            else -> {
                val value = token()
                // Plain integers such as 42 or -7 parse directly. Anything else, like 2.5, 1e3,
                // true or an out-of-range integer, goes through JSONObject.optInt.
                val directIntegerSyntax = value == "0" || value == "-0" ||
                    ((value[0] in '1'..'9') ||
                        (value.length > 1 && value[0] == '-' && value[1] in '1'..'9'))
                (if (directIntegerSyntax) value.toIntOrNull() else null)
                    ?: JSONObject("{\"n\":$value}").optInt("n")
            }
        }
    }

    /** Reads an object of counters into a map that keeps field order. */
    fun counts(): Map<String, Int> {
        val output = linkedMapOf<String, Int>()
        objectFields { key -> output[key] = count() }
        return output
    }

    /** Skips one JSON value, failing once nesting goes deeper than 128. */
    fun skip(depth: Int = 0) {
        // Each nesting level recurses once, so deep input fails here rather than exhausting the
        // stack.
        if (depth > 128) fail()
        whitespace()
        when (next) {
            '"'.code -> string(collect = false)
            '{'.code -> objectFields { skip(depth + 1) }
            '['.code -> {
                advance()
                whitespace()
                if (next == ']'.code) {
                    advance()
                    return
                }
                while (true) {
                    skip(depth + 1)
                    whitespace()
                    when (advance()) {
                        ','.code -> continue
                        ']'.code -> return
                        else -> fail()
                    }
                }
            }
            else -> token()
        }
    }

    fun finish() {
        whitespace()
        // Only whitespace may follow the top-level value.
        if (next != -1) fail()
    }

    companion object {
        /** True when the platform JSONObject rejects repeated keys; objectFields then does too. */
        private val repeatedKeysAreInvalid = runCatching {
            JSONObject("{\"key\":1,\"key\":2}")
        }.isFailure
    }
}
