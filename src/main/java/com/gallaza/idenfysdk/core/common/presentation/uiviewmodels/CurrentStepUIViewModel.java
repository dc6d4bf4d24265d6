package com.gallaza.idenfysdk.core.common.presentation.uiviewmodels;

import com.gallaza.idenfysdk.core.common.presentation.models.InstructionEnum;

import kotlin.Pair;

/**
 * What the camera and result screens show for the current step.
 */
public class CurrentStepUIViewModel {
    private final InstructionEnum instructionEnum;
    /**
     * The array is stored and returned as is, not copied, so a caller changing its entries changes
     * this model.
     */
    private final int[] sessionInformationTitle;
    private final float documentCameraFrameRatio;
    /**
     * A kotlin.Pair: Java reads it through getFirst() and getSecond(), and the text may be null.
     */
    private final Pair<Integer, String> overlayTitle;
    /**
     * A string resource id, passed through unchanged.
     */
    private final int resultsInformationTitle;

    /**
     * @param sessionInformationTitle a message string and a document name string, or 0 as the
     *                                second entry when the message is shown alone
     * @param overlayTitle            a title string, and a text that replaces it when not null
     */
    public CurrentStepUIViewModel(InstructionEnum instructionEnum, int[] sessionInformationTitle, float documentCameraFrameRatio,
                                  Pair<Integer, String> overlayTitle, int resultsInformationTitle) {
        this.instructionEnum = instructionEnum;
        this.sessionInformationTitle = sessionInformationTitle;
        this.documentCameraFrameRatio = documentCameraFrameRatio;
        this.overlayTitle = overlayTitle;
        this.resultsInformationTitle = resultsInformationTitle;
    }

    public InstructionEnum getInstructionEnum() {
        return instructionEnum;
    }

    public int[] getSessionInformationTitle() {
        return sessionInformationTitle;
    }

    public float getDocumentCameraFrameRatio() {
        return documentCameraFrameRatio;
    }

    public Pair<Integer, String> getOverlayTitle() {
        return overlayTitle;
    }

    public int getResultsInformationTitle() {
        return resultsInformationTitle;
    }
}
