/*
 * Applies each new current-step model to the fragment by storing the step and passing its
 * instruction enum, title ids, frame ratio and overlay title into the fragment's views. It then
 * refreshes the information text, the instructions and the back buttons. When the step needs
 * instructions and the fragment has a context, it loads them and observes the resulting list,
 * rebuilding the pager whenever that list changes.
 */
package app.camera.focus

import android.arch.lifecycle.Observer
import com.gallaza.idenfysdk.core.models.InstructionModel
import com.gallaza.idenfysdk.core.common.presentation.models.InstructionEnum
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.CurrentStepUIViewModel

class InstructionStepObserver(private val fragment: DocumentCameraSessionFragment): Observer<CurrentStepUIViewModel> {

    override fun onChanged(currentStepViewModel: CurrentStepUIViewModel?) {
        if (currentStepViewModel != null) {
            fragment.currentStep = currentStepViewModel
            fragment.instructionViewModel.setInstructionEnum(currentStepViewModel.instructionEnum)
            fragment.instructionMessageIds = currentStepViewModel.sessionInformationTitle
            fragment.setAspectRatio(currentStepViewModel.documentCameraFrameRatio)
            fragment.setOverlayTitle(currentStepViewModel.overlayTitle)

            // The !== check compares references, which for enum constants is the same as comparing
            // identity.
            if (currentStepViewModel.instructionEnum !== InstructionEnum.INSTRUCTION_NOT_NEEDED && fragment.context != null) {
                fragment.instructionViewModel.loadInstructions(fragment.context!!)

                fragment.instructionViewModel.getInstructions().observe(fragment.viewLifecycleOwner!!, object : Observer<List<InstructionModel>> {
                    override fun onChanged(instructionList: List<InstructionModel>?) {
                        fragment.instructionList = instructionList
                        fragment.setupPager()
                    }
                })
            }

            fragment.updateInformationText(currentStepViewModel.sessionInformationTitle)
            // These are the ids just stored from sessionInformationTitle, so the step's title is
            // passed through here.
            fragment.setupInstructions(fragment.instructionMessageIds)
            fragment.setupBackButtons()
        }
    }
}
