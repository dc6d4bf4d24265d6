// Stand-in for the document scanning (OCR) module: its name for log lines.
package com.gallaza.docscanning

object DocScanningModule {
    const val TAG = "DocScanning"
}
