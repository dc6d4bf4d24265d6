package com.gallaza.idenfysdk.core.common.presentation.models

/**
 * Which instructions a step shows in the camera's top sheet.
 */
enum class InstructionEnum {
    /**
     * Gives an empty page list in InstructionViewModel.
     */
    INSTRUCTION_NOT_NEEDED,
    DOCUMENT,
    PASSPORT,
    FACE
}
