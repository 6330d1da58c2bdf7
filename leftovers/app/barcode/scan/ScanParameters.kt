package app.barcode.scan

import java.io.Serializable

/**
 * Parameters for launching the barcode scanner.
 *
 * @property scanInstructions Instructions to display while scanning.
 * @property cameraDirection The camera direction to use for scanning
 * @property scanOrientation The orientation to use for scanning.
 * @property scanButton If true, shows a scan button.
 * @property hint A hint for the barcode format to expect.
 * @property androidScanningLibrary A specific library to use for scanning on Android.
 * @property scanText Text to display on the scanning screen.
 * @property cancelButtonAccessibilityLabel Accessibility label for the cancel button.
 * @property torchButtonOnAccessibilityLabel Accessibility label for the torch button when enabled.
 * @property torchButtonOffAccessibilityLabel Accessibility label for the torch button when disabled.
 */
class ScanParameters(
    val scanInstructions: String?,
    val cameraDirection: Int?,
    val scanOrientation: Int?,
    val scanButton: Boolean,
    val scanText: String,
    val hint: BarcodeFormat?,
    val androidScanningLibrary: String?,
    val cancelButtonAccessibilityLabel: String?,
    val torchButtonOnAccessibilityLabel: String?,
    val torchButtonOffAccessibilityLabel: String?,
) : Serializable {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ScanParameters) return false

        if (scanInstructions != other.scanInstructions) return false
        if (cameraDirection != other.cameraDirection) return false
        if (scanOrientation != other.scanOrientation) return false
        if (scanButton != other.scanButton) return false
        if (scanText != other.scanText) return false
        if (hint != other.hint) return false
        if (androidScanningLibrary != other.androidScanningLibrary) return false
        if (cancelButtonAccessibilityLabel != other.cancelButtonAccessibilityLabel) return false
        if (torchButtonOnAccessibilityLabel != other.torchButtonOnAccessibilityLabel) return false
        if (torchButtonOffAccessibilityLabel != other.torchButtonOffAccessibilityLabel) return false

        return true
    }

    override fun hashCode(): Int {
        var result = scanInstructions?.hashCode() ?: 0
        result = 31 * result + (cameraDirection?.hashCode() ?: 0)
        result = 31 * result + (scanOrientation?.hashCode() ?: 0)
        result = 31 * result + scanButton.hashCode()
        result = 31 * result + scanText.hashCode()
        result = 31 * result + (hint?.hashCode() ?: 0)
        result = 31 * result + (androidScanningLibrary?.hashCode() ?: 0)
        result = 31 * result + (cancelButtonAccessibilityLabel?.hashCode() ?: 0)
        result = 31 * result + (torchButtonOnAccessibilityLabel?.hashCode() ?: 0)
        result = 31 * result + (torchButtonOffAccessibilityLabel?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "OSBARCScanParameters(scanInstructions=$scanInstructions, cameraDirection=$cameraDirection, scanOrientation=$scanOrientation, scanButton=$scanButton, scanText=$scanText, hint=$hint, androidScanningLibrary=$androidScanningLibrary, cancelButtonAccessibilityLabel=$cancelButtonAccessibilityLabel, torchButtonOnAccessibilityLabel=$torchButtonOnAccessibilityLabel, torchButtonOffAccessibilityLabel=$torchButtonOffAccessibilityLabel)"
    }
}
