/*
 * FragmentStatePagerAdapter calls getItem only when a page must be built and keeps saved state for
 * pages it drops, so each page is created from its position alone. The instruction list is read
 * only once, at construction.
 */
package app.sdk.internal.instruction.pager.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.widget.TextView
import app.gallaza.instructions.video.InstructionVideoFragment
import com.gallaza.idenfysdk.core.models.InstructionModel

/**
 * One looping instruction video page per instruction; the title and text views start with the
 * first page's.
 */
class InstructionPagerAdapter(
    fragmentManager: FragmentManager,
    instructions: List<InstructionModel>,
    titleView: TextView,
    contentView: TextView,
    private val pageCount: Int
) : FragmentStatePagerAdapter(fragmentManager) {

    init {
        // An empty list leaves both views unchanged.
        instructions.firstOrNull()?.let {
            titleView.text = it.instructionTitle
            contentView.text = it.instructionText
        }
    }

    override fun getItem(position: Int): Fragment = InstructionVideoFragment.newInstance(position)

    /**
     * The count comes from pageCount, not from the size of instructions, so the two can differ.
     */
    override fun getCount(): Int = pageCount
}
