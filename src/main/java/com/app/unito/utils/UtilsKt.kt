/*
 * Gathers Android and data helpers for one app: API-dependent flags and folders, a hex checksum,
 * numeric scaling to and from byte values, AES encryption of byte arrays, and upkeep of hub
 * provisioning records. Those records are JSON, either one object or an array of objects, stored
 * in provisioning.txt under filesDir. readProvisioningFile and writeToFile read and replace that
 * file. The text in between is the fileData that getProvisioningData searches by HUB_MAC_ADDRESS
 * and that concatProvisioningFile merges a new record into. JvmName makes Java callers reach all
 * of these as static members of UtilsKt.
 */
@file:JvmName("UtilsKt")
package com.app.unito.utils

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.UnsupportedEncodingException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.Security

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.ShortBufferException
import javax.crypto.spec.SecretKeySpec

import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

val pendingIntentFlag: Int
    get() {
        // FLAG_IMMUTABLE exists only from API 23, so older devices fall back to
        // FLAG_UPDATE_CURRENT instead.
        return if (Build.VERSION.SDK_INT >= 23)
            PendingIntent.FLAG_IMMUTABLE
        else
            PendingIntent.FLAG_UPDATE_CURRENT
    }

// 128 "F" characters
@get:Throws(IOException::class)
val holsData: String
    get() = (1..128).joinToString("") { "F" }

/**
 * Sums 4-character chunks; the last chunk may be shorter when the length is not a multiple of 4.
 */
fun String.totalChecksum(): Long {
    return this.chunked(4).sumOf {
        // A chunk of "FFFF" counts as -1, so "FFFFFFFF" totals -2. Any other chunk is run through
        // Utils.swap2Characters and parsed as base 16, which throws NumberFormatException on
        // non-hex text.
        if (it == "FFFF") {
            return@sumOf -1L
        } else {
            return@sumOf Utils.swap2Characters(it).toLong(16)
        }
    }
}

/**
 * Every branch ends in the "Unito-Anywhere" folder. Only API 24 to 29 prefer the first external
 * media dir, when one exists.
 */
fun Activity.getExtDir() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
    // getExternalFilesDir can return null, and File with a null parent treats the name as a
    // relative path.
    File(getExternalFilesDir(null), "Unito-Anywhere")
} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
    File(getExternalFilesDir(null), "Unito-Anywhere")
} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    val dir = if (externalMediaDirs.isNotEmpty()) externalMediaDirs[0] else getExternalFilesDir(null)
    File(dir, "Unito-Anywhere")
} else {
    File(getExternalFilesDir(null), "Unito-Anywhere")
}

fun Activity.getExtFileUri(file: File) : Uri {
    return Uri.fromFile(file)
}

/**
 * Returns the first record whose HUB_MAC_ADDRESS matches, ignoring case, as JSON text. Returns ""
 * for empty input, no match or any parse error.
 */
fun getProvisioningData(hubMacAddress: String, fileData: String): String {
    if (fileData.isEmpty())
        return ""
    try {
        val json = JSONTokener(fileData).nextValue()
        if (json is JSONObject) {
            if (json.optString("HUB_MAC_ADDRESS").equals(hubMacAddress, true)) {
                return json.toString()
            }
        } else if (json is JSONArray) {
            for (i in 0 until json.length()) {
                // getJSONObject throws on a non-object element, so the catch returns "" even if a
                // later element would match.
                val jsonObj = json.getJSONObject(i)
                if (jsonObj.optString("HUB_MAC_ADDRESS").equals(hubMacAddress, true)) {
                    return jsonObj.toString()
                }
            }
        }
    } catch (e: Exception) {}
    return ""
}

/**
 * Gives the whole file as text, or "" if it is missing or unreadable.
 */
fun Activity.readProvisioningFile(): String {
    var bufferedReader: BufferedReader? = null
    var res = ""
    try {
        val file = File(filesDir, "provisioning.txt")
        val inputStream = FileInputStream(file) //this is where the file is located
        bufferedReader = BufferedReader(InputStreamReader(inputStream))
        var row: String? = null
        while (bufferedReader.readLine().also { row = it } != null) {
            // A "\n" is added after every line, so the result ends with a newline even if the file
            // does not.
            res += row + "\n"
        }
    } catch (e1: FileNotFoundException) {
        Log.e(this::class.simpleName, "Provision file not found: $e1")
        return ""
    } catch (e2: IOException) {
        // Signal error..
        Log.e(this::class.simpleName, "Can not read Provision file:: $e2")
        return ""
    }
    try {
        // If closing fails, the text already read is still returned after logging.
        bufferedReader?.close()
        return res
    } catch (ex: FileNotFoundException) {
        Log.e(this::class.simpleName, "Provision file not found: $ex")
    } catch (ex: IOException) {
        // Signal error..
        Log.e(this::class.simpleName, "Can not read Provision file:: $ex")
    }
    return res
}

/**
 * Merges currentJsonObject into the stored records and always returns a JSON array as text.
 */
fun concatProvisioningFile(fileData: String, currentJsonObject: JSONObject): String {
    var newArray: JSONArray = JSONArray()
    try {
        // With nothing stored, the result is just [current].
        if (fileData.isEmpty()) {
            newArray.put(currentJsonObject)
            return newArray.toString()
        } else {
            val json = JSONTokener(fileData).nextValue()
            if (json is JSONObject) {
                newArray.put(json)
                // With one stored object and the same MAC, the stored object is kept as is and
                // current's values are not copied in. With a different MAC, the result is [stored,
                // current].
                if (json.optString("HUB_MAC_ADDRESS").equals(currentJsonObject.optString("HUB_MAC_ADDRESS"), true)) {
                    return newArray.toString()
                } else {
                    newArray.put(currentJsonObject)
                    return newArray.toString()
                }
            } else if (json is JSONArray) {
                // From here on, edits change the parsed array in place.
                newArray = json
            } else {
                // Any other JSON value, such as a bare string, and any parse error are replaced by
                // [current].
                newArray.put(currentJsonObject)
                return newArray.toString()
            }
        }
    } catch (e: Exception) {
        newArray.put(currentJsonObject)
        return newArray.toString()
    }
    try {
        var updated = false
        for (i in 0 until newArray.length()) {
            val jsonObj = newArray.getJSONObject(i)
            // Example: a stored MAC of "aa" matches a current MAC of "AA", and the stored MAC is
            // then rewritten as "AA".
            if (jsonObj.optString("HUB_MAC_ADDRESS").equals(currentJsonObject.optString("HUB_MAC_ADDRESS"), true)) {
                // optString gives "" for missing keys, so a field absent from current blanks that
                // field in the stored record.
                jsonObj.put("COUNTRY", currentJsonObject.optString("COUNTRY"))
                jsonObj.put("COUNTRYCODE", currentJsonObject.optString("COUNTRYCODE"))
                jsonObj.put("TIMEZONE", currentJsonObject.optString("TIMEZONE"))
                jsonObj.put("USERTOKEN", currentJsonObject.optString("USERTOKEN"))
                jsonObj.put("HUBUSERDASHBOARDTOKEN", currentJsonObject.optString("HUBUSERDASHBOARDTOKEN"))
                jsonObj.put("WEBSOCKET_TOKEN", currentJsonObject.optString("WEBSOCKET_TOKEN"))
                jsonObj.put("HUB_MAC_ADDRESS", currentJsonObject.optString("HUB_MAC_ADDRESS"))
                jsonObj.put("HUB_TOKEN", currentJsonObject.optString("HUB_TOKEN"))
                jsonObj.put("HUB_SERIAL_ID", currentJsonObject.optString("HUB_SERIAL_ID"))
                jsonObj.put("WIFI_PASSWORD", currentJsonObject.optString("WIFI_PASSWORD"))
                updated = true
                break
            }
        }
        // A MAC not found in the array is appended as a new record.
        if (!updated) {
            try {
                newArray.put(currentJsonObject)
            } catch (e: Exception) {}
        }
    } catch (e: Exception) {}
    return newArray.toString()
}

/**
 * Replaces provisioning.txt with data, using OutputStreamWriter's default charset. Any failure is
 * silently ignored.
 */
fun Activity.writeToFile(data: String) {
    try {
        val file = File(filesDir, "provisioning.txt")
        if (file.exists()) {
            file.delete()
        }
        file.createNewFile()
        val outputStreamWriter = FileOutputStream(file)
        val outputStreamWriter2 = OutputStreamWriter(outputStreamWriter)
        outputStreamWriter2.append(data)
        outputStreamWriter2.close()
        outputStreamWriter.close()
    } catch (e: Exception) {
    }
}

/**
 * Reads the file at the given path in the same way as readProvisioningFile, returning "" when it
 * is missing or unreadable.
 */
fun Activity.readFromFile(path: String): String {
    var bufferedReader: BufferedReader? = null
    var res = ""
    try {
        val file = File(path)
        val inputStream = FileInputStream(file) //this is where the file is located
        bufferedReader = BufferedReader(InputStreamReader(inputStream))
        var row: String? = null
        while (bufferedReader.readLine().also { row = it } != null) {
            res += row + "\n"
        }
    } catch (e1: FileNotFoundException) {
        Log.e(this::class.simpleName, "File not found: $e1")
        return ""
    } catch (e2: IOException) {
        // Signal error..
        Log.e(this::class.simpleName, "Can not read file:: $e2")
        return ""
    }
    try {
        bufferedReader?.close()
        return res
    } catch (ex: FileNotFoundException) {
        Log.e(this::class.simpleName, "File not found: $ex")
    } catch (ex: IOException) {
        // Signal error..
        Log.e(this::class.simpleName, "Can not read file:: $ex")
    }
    return res
}

/**
 * Opens this app's details page in system settings, where notification access can be changed.
 */
fun Activity.openNotificationSettingScreen() {
    val i = Intent()
    i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
    // The "package:" URI selects this app's own entry.
    i.setData(Uri.fromParts("package", this.packageName, null))
    this.startActivity(i)
}

/**
 * Stores a value times ten, truncated toward zero, plus 1. For example, 2.35 becomes 24, and null
 * becomes 1.
 */
fun setDoubleValue(d: Double?): Int {
    // getDoubleValue removes the offset and scale: a value of 24 from Utils.convertValueDouble
    // gives 2.3.
    val value = ((d ?: 0.0) * 10).toInt() + 1
    return value
}

fun setIntValue(d: Double?): Int {
    // Same scaling with no offset: -0.57 gives -5, since toInt truncates toward zero.
    val value = ((d ?: 0.0) * 10).toInt()
    return value
}

fun setUIntValue(i: Int?): Int {
    val value = i ?: 0
    return value
}

/**
 * true maps to 1, while false and null both map to 2, so 0 is never produced.
 */
fun setBooleanValue(b: Boolean?): Int {
    return if (b == true) 1 else 2
}

fun getDoubleValue(b: Byte): Double {
    // Inverse of setDoubleValue: subtract the offset of 1, then divide by ten.
    return (Utils.convertValueDouble(b).minus(1.0)).div(10)
}

fun getDoubleValue2(b: Byte): Double {
    // Inverse of setIntValue: divide by ten with no offset.
    return Utils.convertValueDouble(b).div(10)
}

fun getIntValue(b: Byte): Double {
    return Utils.convertValueDouble(b).div(10)
}

fun getUIntValue(b: Byte): Double {
    return Utils.convertValueDouble(b)
}


/**
 * Returns the AES ciphertext of the receiver, or null on the caught crypto errors; other
 * exceptions propagate.
 */
fun ByteArray.encrypt(secret_key: String): ByteArray? {
    val input = this
    // Security.addProvider does nothing when a provider with the same name is already installed,
    // so repeat calls do not stack.
    Security.addProvider(BouncyCastleProvider())
    try {
        // The key is the UTF-8 bytes of secret_key. init accepts only 16, 24 or 32 bytes, and
        // otherwise throws InvalidKeyException, which leads to null.
        val passwd = secret_key.toByteArray(charset("UTF8"))
        val skeyspec = SecretKeySpec(passwd, "AES")
        var cipher: Cipher?
        synchronized(Cipher::class.java) {
            cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
            cipher!!.init(Cipher.ENCRYPT_MODE, skeyspec)
            val cipherText = ByteArray(
                cipher!!.getOutputSize(
                    input.size
                )
            )
            val ctLength: Int = cipher!!.update(
                input,
                0,
                input.size,
                cipherText,
                0
            )
            // The padding fills up to the next whole 16-byte block and adds a full block when the
            // input is already aligned, so 20 bytes give 32 and 16 bytes give 32.
            cipher!!.doFinal(cipherText, ctLength)
            return cipherText
        }
    } catch (ex: UnsupportedEncodingException) {
        ex.printStackTrace()
    } catch (ex: IllegalBlockSizeException) {
        ex.printStackTrace()
    } catch (ex: BadPaddingException) {
        ex.printStackTrace()
    } catch (ex: InvalidKeyException) {
        ex.printStackTrace()
    } catch (ex: NoSuchPaddingException) {
        ex.printStackTrace()
    } catch (ex: NoSuchAlgorithmException) {
        ex.printStackTrace()
    } catch (ex: ShortBufferException) {
        ex.printStackTrace()
    }
    return null
}

/**
 * Inverse of encrypt, with the same key rules. Returns null on a wrong key, bad padding, or input
 * whose length is not a multiple of 16.
 */
fun decryptWithAES(key: String, input: ByteArray): ByteArray? {
    Security.addProvider(BouncyCastleProvider())
    try {
        val passwd = key.toByteArray(charset("UTF8"))
        val skeyspec = SecretKeySpec(passwd, "AES")
        var cipher: Cipher?
        synchronized(Cipher::class.java) {
            cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
            cipher!!.init(Cipher.DECRYPT_MODE, skeyspec)
            // Before decryption the padding length is unknown, so this buffer is sized for the
            // full input.
            val decrypted = ByteArray(
                cipher!!.getOutputSize(input.size)
            )
            val dctLength: Int =
                cipher!!.update(
                    input, 0, input.size,
                    decrypted, 0
                )
            val finalLength: Int = cipher!!.doFinal(decrypted, dctLength)
            // Only the bytes actually produced are kept, which drops the padding: 32 bytes of
            // ciphertext from a 20-byte plaintext give back 20 bytes.
            return decrypted.copyOf(dctLength + finalLength)
        }
    } catch (ex: UnsupportedEncodingException) {
        ex.printStackTrace()
    } catch (ex: IllegalBlockSizeException) {
        ex.printStackTrace()
    } catch (ex: BadPaddingException) {
        ex.printStackTrace()
    } catch (ex: InvalidKeyException) {
        ex.printStackTrace()
    } catch (ex: NoSuchPaddingException) {
        ex.printStackTrace()
    } catch (ex: NoSuchAlgorithmException) {
        ex.printStackTrace()
    } catch (ex: ShortBufferException) {
        ex.printStackTrace()
    }
    return null
}
