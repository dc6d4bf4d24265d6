package com.gallaza.idenfysdk.core.models

/**
 * One page of the instruction pager: its title, text and looping video (a raw resource).
 */
class InstructionModel(val instructionTitle: String, val instructionText: String, val video: Int)
