/*
 * Shows a list of terms with checkboxes in a RecyclerView. Row 0 is an extra "select all" entry
 * that submitList inserts. Each item row writes its checked state straight into its TermsData,
 * reports the change through onCheck, and calls onAllRequiredChecked only when the all-required
 * result changes. The shared latestRequiredAllChecked field holds the last reported value across
 * all holders. After each change, the item row updates row 0, while the select-all row sets every
 * entry at once and rebinds the whole list.
 */
package com.zalvovan.uiview.tos.terms

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageButton
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.zalvovan.termsofservice.R
import com.zalvovan.util.Utils

internal class MultipleTermsAdapter(
    private val onDetailClick: (View, TermsData, Int) -> Unit,
    private val onAllRequiredChecked: (Boolean) -> Unit,
    private val onCheck: ((CompoundButton, TermsData, Int, Boolean) -> Unit)? = null
) : ListAdapter<TermsData, MultipleTermsAdapter.AbstractViewHolder>(object :
    DiffUtil.ItemCallback<TermsData>() {
    /**
     * Because checked is part of item identity, flipping a checkbox makes DiffUtil treat the entry
     * as a different item rather than a changed one.
     */
    override fun areItemsTheSame(oldItem: TermsData, newItem: TermsData): Boolean =
        oldItem.isRequired == newItem.isRequired &&
                oldItem.titleAndRequired == newItem.titleAndRequired &&
                oldItem.url == newItem.url && oldItem.checked == newItem.checked

    override fun areContentsTheSame(oldItem: TermsData, newItem: TermsData): Boolean =
        oldItem == newItem
}) {
    internal abstract inner class AbstractViewHolder(parent: ViewGroup, layoutId: Int) :
        RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layoutId, null)) {

        abstract fun bind(item: TermsData)
    }

    // Starts false, so the first report is true. If no entry is required, that report comes on the
    // first checkbox change.
    private var latestRequiredAllChecked = false

    internal inner class ItemViewHolder(parent: ViewGroup) : AbstractViewHolder(parent, R.layout.nm_tos_multiple_item) {

        private val checkBox = itemView.findViewById<CheckBox>(R.id.nm_tos_item_checkbox)!!
        private val detailButton = itemView.findViewById<ImageButton>(R.id.nm_tos_item_detail_button)!!

        /**
         * -1 never equals a real orientation, so the first height adjustment on each holder always
         * defers to a post.
         */
        private var latestOrientation = -1

        /**
         * The last row gets the bordered background and 8.5dp bottom padding on the checkbox's
         * parent. Other rows get no bottom border and zero padding, and rebinding resets either
         * case.
         */
        private fun adjustForLastItem() {
            val paddingBottom: Int
            if (adapterPosition == itemCount - 1) {
                //Last item
                checkBox.setBackgroundResource(R.drawable.nm_tos_multiple_item_background)
                paddingBottom = Utils.dpToPixel(8.5f, itemView.context)
            } else {
                checkBox.setBackgroundResource(R.drawable.nm_tos_multiple_item_background_without_bottom_border)
                paddingBottom = 0
            }
            (checkBox.parent as View).let {
                it.setPadding(it.paddingLeft, it.paddingTop, it.paddingRight, paddingBottom)
            }
        }

        @Suppress("NAME_SHADOWING")
        internal fun adjustHeightByLineCount(exceptionCount: Int = 0) {
            if (exceptionCount > 5) {
                Log.e(MultipleTermsAdapter::class.simpleName, "adjustHeightByLineCount : Infinite loop")
                return
            }

            val lineCount = checkBox.lineCount
            // 레이아웃 전(lineCount 0)이거나 방향이 바뀐 경우에는 다시 계산한다.
            val orientation = checkBox.resources.configuration.orientation
            if (lineCount != 0 && latestOrientation == orientation) {
                checkBox.height = Utils.dpToPixel(
                    when {
                        lineCount >= 3 -> 69f
                        lineCount >= 2 -> 51f
                        else -> 41f
                    }, itemView.context
                )
                checkBox.maxLines = 3
            }
            else {
                latestOrientation = orientation

                // Calculate new layout after current render pass
                checkBox.post { adjustHeightByLineCount(exceptionCount + 1) }
            }
        }

        private fun initCheckBox(data: TermsData) {
            checkBox.text = data.titleAndRequired
            // Removing the listener first stops the previous binding's lambda, which holds old
            // data, from firing when isChecked is set for the recycled view.
            checkBox.setOnCheckedChangeListener(null)
            checkBox.isChecked = data.checked
            checkBox.buttonDrawable = ColorDrawable(Color.TRANSPARENT)
            adjustForLastItem()
            adjustHeightByLineCount()
            checkBox.setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
                if (adapterPosition == RecyclerView.NO_POSITION)
                    return@setOnCheckedChangeListener

                // This changes the TermsData object held in the current list, which
                // isAllRequiredChecked and isAllChecked read back.
                data.checked = isChecked
                onCheck?.invoke(buttonView, data, adapterPosition, isChecked)

                val isRequiredAllChecked = isAllRequiredChecked()
                // The callback only fires when the result differs from the last one reported by
                // any row.
                if (isRequiredAllChecked != latestRequiredAllChecked) {
                    latestRequiredAllChecked = isRequiredAllChecked
                    onAllRequiredChecked.invoke(isRequiredAllChecked)
                }

                syncSelectAll()
            }
        }

        private fun initDetailButton(data: TermsData) {
            // The button is shown only when isExistContent is true and url is non-empty, and
            // hidden otherwise.
            detailButton.visibility = when {
                data.isExistContent -> {
                    when {
                        data.url.isNotEmpty() -> View.VISIBLE
                        else -> View.GONE
                    }
                }
                else -> View.GONE
            }

            detailButton.setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION)
                    return@setOnClickListener

                onDetailClick.invoke(it, data, adapterPosition)
            }
        }

        /**
         * The return inside repeat leaves the whole function with false. If no required entry is
         * unchecked, the loop ends and let yields true. The scan includes row 0.
         */
        internal fun isAllRequiredChecked(): Boolean = repeat(itemCount) {
            if (getItem(it).isRequired && !getItem(it).checked) {
                return false
            }
        }.let { true }

        /**
         * Row 0 is notified only when its stored flag differs, so it is not rebound on every
         * click.
         */
        internal fun syncSelectAll() {
            val isAllChecked = isAllChecked()
            val selectAllItem = getItem(0)
            if (isAllChecked != selectAllItem.checked) {
                selectAllItem.checked = isAllChecked
                notifyItemChanged(0)
            }
        }

        override fun bind(item: TermsData) {
            initDetailButton(item)
            initCheckBox(item)
        }
    }

    internal inner class SelectAllViewHolder(parent: ViewGroup) :
        AbstractViewHolder(parent, R.layout.nm_tos_multiple_item_select_all) {

        private val checkBox = itemView.findViewById<CheckBox>(R.id.nm_tos_select_all_checkbox)!!

        /**
         * This writes every position, including row 0, then rebinds the whole list so each row
         * reflects the new value.
         */
        internal fun setAllChecked(isChecked: Boolean) {
            repeat(itemCount) {
                getItem(it).checked = isChecked
            }
            notifyDataSetChanged()
        }

        override fun bind(item: TermsData) {
            checkBox.isChecked = item.checked

            // The click reads the items rather than the checkbox. If any item is unchecked, all
            // get checked; otherwise all get unchecked.
            checkBox.setOnClickListener { setAllChecked(!isAllChecked()) }

            checkBox.buttonDrawable = ColorDrawable(Color.TRANSPARENT)
        }
    }

    // The loop starts at 1 to skip the select-all row. With only row 0 present, the result is
    // true.
    internal fun isAllChecked(): Boolean {
        for (i in 1 until itemCount) {
            if (i < itemCount && getItem(i).checked.not()) {
                return false
            }
        }
        return true
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AbstractViewHolder =
        when (viewType) {
            VIEW_TYPE_SELECT_ALL -> SelectAllViewHolder(parent)
            else -> ItemViewHolder(parent)
        }

    override fun onBindViewHolder(holder: AbstractViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    override fun getItemViewType(position: Int): Int = when (position) {
        0 -> VIEW_TYPE_SELECT_ALL
        else -> VIEW_TYPE_ITEM
    }

    // A new empty TermsData is added at index 0 of the list that was passed in. A null list passes
    // through unchanged.
    override fun submitList(list: MutableList<TermsData>?) {
        val modifiedList = list?.apply {
            add(0, TermsData())
            } // Select All item(title is empty)
        super.submitList(modifiedList)
    }

    // Returns the real entries in order, without the select-all row at position 0.
    fun getItems(): List<TermsData> {
        val array = mutableListOf<TermsData>()
        repeat(itemCount) {
            if (it != 0) array.add(getItem(it))
        }

        return array
    }

    companion object {
        private const val VIEW_TYPE_SELECT_ALL = 0
        private const val VIEW_TYPE_ITEM = 1
    }
}
