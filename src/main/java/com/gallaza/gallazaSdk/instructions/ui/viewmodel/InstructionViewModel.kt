/*
 * Keeps the step's instruction kind and turns it into a list of pages published through LiveData.
 * setInstructionEnum must run before loadInstructions, because the list is built from whatever
 * kind is held at that moment. Until then the kind is INSTRUCTION_NOT_NEEDED and loading gives an
 * empty list. Observers of getInstructions see pages only after loadInstructions runs.
 */
package com.gallaza.gallazaSdk.instructions.ui.viewmodel

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import android.content.Context
import com.gallaza.idenfysdk.core.common.presentation.models.InstructionEnum
import com.gallaza.idenfysdk.core.models.InstructionModel
import com.gallazaSdk.R

/**
 * The instruction pages of the current step, shared by the camera screen and its pager pages.
 */
class InstructionViewModel : ViewModel() {
    private var instructionEnum = InstructionEnum.INSTRUCTION_NOT_NEEDED
    private val instructions = MutableLiveData<List<InstructionModel>>()

    fun setInstructionEnum(instructionEnum: InstructionEnum) {
        this.instructionEnum = instructionEnum
    }

    fun instructionEnum(): InstructionEnum = instructionEnum

    /**
     * Builds the pages for the step's instructions from the SDK's strings and videos.
     */
    fun loadInstructions(context: Context) {
        // This when is an exhaustive expression over the enum, so a new InstructionEnum value
        // fails to compile here until it is given its pages.
        val pages = when (instructionEnum) {
            InstructionEnum.INSTRUCTION_NOT_NEEDED -> emptyList()
            InstructionEnum.DOCUMENT -> listOf(
                page(context, R.string.gallaza_instruction_document_light_title, R.string.gallaza_instruction_document_light_text, R.raw.gallaza_instruction_light),
                page(context, R.string.gallaza_instruction_document_frame_title, R.string.gallaza_instruction_document_frame_text, R.raw.gallaza_instruction_frame),
                page(context, R.string.gallaza_instruction_document_glare_title, R.string.gallaza_instruction_document_glare_text, R.raw.gallaza_instruction_glare)
            )
            // Passports share the light page with the other documents, then show an opening page
            // in place of frame and glare.
            InstructionEnum.PASSPORT -> listOf(
                page(context, R.string.gallaza_instruction_document_light_title, R.string.gallaza_instruction_document_light_text, R.raw.gallaza_instruction_light),
                page(context, R.string.gallaza_instruction_passport_open_title, R.string.gallaza_instruction_passport_open_text, R.raw.gallaza_instruction_passport)
            )
            InstructionEnum.FACE -> listOf(
                page(context, R.string.gallaza_instruction_face_position_title, R.string.gallaza_instruction_face_position_text, R.raw.gallaza_instruction_face),
                page(context, R.string.gallaza_instruction_document_light_title, R.string.gallaza_instruction_face_light_text, R.raw.gallaza_instruction_light)
            )
        }
        // setValue must be called on the main thread; the new list replaces any earlier one.
        instructions.value = pages
    }

    fun getInstructions(): LiveData<List<InstructionModel>> = instructions

    /**
     * Strings are resolved with the given context at load time, so a language change shows only
     * after loadInstructions runs again.
     */
    private fun page(context: Context, title: Int, text: Int, video: Int) =
        InstructionModel(context.getString(title), context.getString(text), video)
}
