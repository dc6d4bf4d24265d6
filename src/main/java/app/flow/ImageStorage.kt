package app.flow

import android.content.Context
import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

class ImageStorage(private val context: Context) {

    private val imageDir: File
        get() = context.getDir("gallaza", Context.MODE_PRIVATE)

    suspend fun encodeToBase64(bitmap: Bitmap): String {
        // A recycled bitmap cannot be compressed, so an empty string is returned instead of
        // throwing.
        if (bitmap.isRecycled) return ""
        val outputStream = ByteArrayOutputStream()
        // JPEG at quality 90 keeps the Base64 payload smaller than lossless output.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
        val imageBytes = outputStream.toByteArray()
        return Base64.encodeToString(imageBytes, Base64.DEFAULT)
    }

    // Writes the bitmap as PNG into the private directory; returns null on failure
    fun saveToFile(bitmap: Bitmap): File? {
        // The name comes from the bitmap's hashCode, so saving the same bitmap again replaces its
        // previous file.
        val file = File(imageDir, bitmap.hashCode().toString())
        try {
            if (file.exists()) file.delete()
            file.createNewFile()
            val stream = ByteArrayOutputStream()
            // PNG is lossless, so the quality argument of 0 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream)
            val byteArray = stream.toByteArray()
            // The stream is closed whether or not write throws; a failure is printed and null
            // returned.
            FileOutputStream(file).use { outputStream ->
                outputStream.write(byteArray)
                outputStream.flush()
            }
            return file
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }
}
