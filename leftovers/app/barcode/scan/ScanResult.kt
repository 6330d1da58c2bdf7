package app.barcode.scan

import java.io.Serializable

/**
 * The result of a barcode scan.
 *
 * @property text The text encoded in the scanned barcode label
 * @property format The format of the scanned barcode label
 */
class ScanResult(val text: String, val format: BarcodeFormat) : Serializable {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ScanResult) return false

        if (text != other.text) return false
        if (format != other.format) return false

        return true
    }

    override fun hashCode(): Int {
        var result = text.hashCode()
        result = 31 * result + format.hashCode()
        return result
    }

    override fun toString(): String {
        return "OSBARCScanResult(text=$text, format=$format)"
    }
}
