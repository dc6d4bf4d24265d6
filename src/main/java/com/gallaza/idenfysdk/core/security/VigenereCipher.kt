package com.gallaza.idenfysdk.core.security

/**
 * Vigenère cipher over the printable ASCII characters (space to '~'): each of them is shifted by
 * the matching key character, the key repeating; other characters pass unchanged.
 */
object VigenereCipher {
    private const val FIRST = ' '.code
    private const val SIZE = 95

    @JvmStatic
    fun encrypt(data: String, key: String): String = shift(data, key, 1)

    @JvmStatic
    fun decrypt(data: String, key: String): String = shift(data, key, -1)

    private fun shift(data: String, key: String, direction: Int): String {
        // An empty key would make k % key.length divide by zero below, so the data comes back
        // unchanged.
        if (key.isEmpty()) return data
        val out = StringBuilder(data.length)
        var k = 0
        for (c in data) {
            if (c.code in FIRST until FIRST + SIZE) {
                // For example, key 'B' gives offset 34, so 'A' (33 from space) encrypts to 67 from
                // space, which is 'c'. The key advances only on shifted characters.
                val offset = (key[k % key.length].code - FIRST).mod(SIZE)
                out.append((FIRST + (c.code - FIRST + direction * offset).mod(SIZE)).toChar())
                k++
            } else {
                out.append(c)
            }
        }
        return out.toString()
    }
}
