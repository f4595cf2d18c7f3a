/*
 * Feeds the first-use carousel: each position maps to one fixed layout, and nothing is bound after
 * inflation because the pages are static.
 */
package fr.lorverio.qthdriver

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * The three pages of the first-use carousel (FirstUse), one layout each.
 */
class ViewPagerAdapter : RecyclerView.Adapter<ViewPagerAdapter.PageViewHolder>() {
    private val pages = intArrayOf(R.layout.page_first_use_1, R.layout.page_first_use_2, R.layout.page_first_use_3)

    class PageViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * The layout id itself is the view type, so onCreateViewHolder inflates viewType directly; for
     * example, position 1 gives page_first_use_2.
     */
    override fun getItemViewType(position: Int) = pages[position]

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        PageViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))

    override fun onBindViewHolder(holder: PageViewHolder, position: Int) {}

    override fun getItemCount() = pages.size
}
