package com.gallaza.idenfysdk.core.models.documentTypeData

/**
 * A document type and the walk through its steps. setupValuesForCurrentStep sets the steps of this
 * run (all of them, or the ones to retake) and puts the walk before the first; increaseCurrentStep
 * moves it on. The document view serves the document sides, the face view the face.
 */
class DocumentTypeClass(
    val documentTypeEnum: DocumentTypeEnum,
    val originalStepList: List<String>,
    steps: List<String>
) {
    var uploadPhotoStepList: List<String> = steps
        private set
    /**
     * -1 means before the first step, so currentStep is "" until increaseCurrentStep has run once.
     */
    private var index = -1

    val currentStep: String
        get() = uploadPhotoStepList.getOrElse(index) { "" }

    /**
     * Past the last step this is "", which none of the shouldNavigateTo checks match.
     */
    val nextStep: String
        get() = uploadPhotoStepList.getOrElse(index + 1) { "" }

    fun setupValuesForCurrentStep(steps: List<String>) {
        uploadPhotoStepList = steps
        index = -1
    }

    fun increaseCurrentStep() {
        index++
    }

    /**
     * For example, with steps [FRONT, BACK, FACE] at index 1 (BACK), 2 < 3 gives false; at index 2
     * it gives true. An empty list gives true at once.
     */
    fun shouldNavigateToResultsView() = index + 1 >= uploadPhotoStepList.size

    fun shouldNavigateToDocumentsView() = isDocumentSide(nextStep)

    fun shouldNavigateToDocScanningView() = nextStep == Step.FRONT.name || nextStep == Step.BACK.name

    fun shouldSwitchToDocumentView() = !isDocumentSide(currentStep)

    fun shouldNavigateToFaceView() = nextStep == Step.FACE.name

    fun shouldSwitchToFaceView() = currentStep != Step.FACE.name

    private fun isDocumentSide(step: String) = step == Step.FRONT.name || step == Step.BACK.name ||
            step == Step.PASSPORT_COVER.name || step == Step.UTILITY_BILL.name
}
