/*
 * Turns a step name and a document type into the camera screen's view model: which instructions to
 * show, the preview message with the document's name, the overlay title and the result title. The
 * FACE step has its own branch. Every other step name, unknown ones included, takes the document
 * branch. All steps share one preview aspect ratio.
 */
package gallaza.sdk.internal.core.ui.steps

import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaUISettings
import com.gallaza.idenfysdk.core.common.presentation.models.InstructionEnum
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.CurrentStepUIViewModel
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeEnum
import com.gallaza.idenfysdk.core.models.documentTypeData.Step
import com.gallaza.idenfysdk.core.networking.models.responseBodies.PartnerInfo
import com.gallazaSdk.R

/**
 * Builds what the screens show for a step of a document type.
 */
class DocumentStepsManager {
    private val previewAspectRatio = 1.4367816f

    fun createCurrentStepUIViewModel(
        uiSettings: GallazaUISettings,
        partnerInfo: PartnerInfo,
        step: String,
        documentType: DocumentTypeEnum
    ): CurrentStepUIViewModel {
        val isPassport = documentType == DocumentTypeEnum.PASSPORT
        return when (step) {
            // Face instructions appear only when the partner has zoomLiveliness set; a null flag
            // counts as off because of the == true comparison.
            Step.FACE.name -> CurrentStepUIViewModel(
                if (partnerInfo.zoomLiveliness == true) InstructionEnum.FACE else InstructionEnum.INSTRUCTION_NOT_NEEDED,
                intArrayOf(R.string.gallaza_face_camera_preview_session_message, 0),
                previewAspectRatio,
                Pair(R.string.gallaza_document_and_face_camera_preview_session_information_overlay_title_face_step, null),
                R.string.gallaza_face_photo_result_title
            )
            else -> CurrentStepUIViewModel(
                when {
                    // Only FRONT shows document instructions, so BACK, PASSPORT_COVER and
                    // UTILITY_BILL get none. On FRONT a passport gets the passport instructions
                    // and every other type gets the generic ones.
                    step != Step.FRONT.name -> InstructionEnum.INSTRUCTION_NOT_NEEDED
                    isPassport -> InstructionEnum.PASSPORT
                    else -> InstructionEnum.DOCUMENT
                },
                intArrayOf(R.string.gallaza_document_camera_preview_session_message_default, documentName(documentType)),
                previewAspectRatio,
                Pair(overlayTitle(step, isPassport), null),
                R.string.gallaza_document_photo_result_title
            )
        }
    }

    /**
     * Branch order matters. Cover and utility bill titles win over the passport check, and a
     * passport on any other step gets the passport front title. For example, BACK with isPassport
     * true gives the passport front title, and with false it gives the default back title.
     */
    private fun overlayTitle(step: String, isPassport: Boolean) = when {
        step == Step.PASSPORT_COVER.name -> R.string.gallaza_document_and_face_camera_preview_session_information_overlay_title_document_step_passport_cover
        step == Step.UTILITY_BILL.name -> R.string.gallaza_document_and_face_camera_preview_session_information_overlay_title_document_step_utility_bill
        isPassport -> R.string.gallaza_document_and_face_camera_preview_session_information_overlay_title_document_step_passport_front
        step == Step.BACK.name -> R.string.gallaza_document_and_face_camera_preview_session_information_overlay_title_document_step_default_back
        else -> R.string.gallaza_document_and_face_camera_preview_session_information_overlay_title_document_step_default_front
    }

    /**
     * The when has no else, so a new DocumentTypeEnum value stops this from compiling until it
     * gets a name here.
     */
    private fun documentName(documentType: DocumentTypeEnum) = when (documentType) {
        DocumentTypeEnum.ID_CARD -> R.string.gallaza_documents_selection_list_item_document_type_id_card
        DocumentTypeEnum.PASSPORT -> R.string.gallaza_documents_selection_list_item_document_type_passport
        DocumentTypeEnum.DRIVER_LICENSE -> R.string.gallaza_documents_selection_list_item_document_type_driver_licence
        DocumentTypeEnum.RESIDENCE_PERMIT -> R.string.gallaza_documents_selection_list_item_document_type_residence_permit
        DocumentTypeEnum.OTHER -> R.string.gallaza_documents_selection_list_item_document_type_other
    }
}
