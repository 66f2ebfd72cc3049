/*
 * Backs the announcement list with one button per title and swaps the shared content text view
 * when a button is tapped. Each button carries its row position as a tag; onClick uses it to look
 * up the matching content and format it through DLAnnouncementDialog.getContentString, and
 * userSelectItem then repaints the visible buttons so only the tapped one shows the selected
 * background.
 */
package com.brinorel.mdeivy.wsrbe

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.brinorel.mdeivy.wsrbe.resourceloader.DLImageTool

class DLAnnouncementListViewAdapter(private var context: Context?, private val dllistView : ListView, private val textView: TextView?, private val titles: List<String>?, private val contents: List<String>?) : BaseAdapter(),
    View.OnClickListener {
    private var selectButton: Button? = null
    private var lastSelectButton: Button? = null
    private val buttons = mutableListOf<Button>()
    override fun getCount(): Int {
        // A null title list counts as zero rows, so getView is never asked for a row.
        return titles?.size ?: 0
    }
    override fun getItem(position: Int): Any {
        return titles!![position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Fills the row view it is given, or a new one when the list has none to reuse.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        if (null == context) context = parent.context
        val convertView = convertView ?: LayoutInflater.from(context)
            .inflate(R.layout.mosdk_announcement_content_listview_cell_layout, parent, false)
        val title = titles!![position]
        val button = convertView.findViewById<Button>(R.id.announcement_content_button_id)
        button.text = title
        val item_background = DLImageTool.drawableNamed(context,"mosdk_announcement_form_content_normal_item_bg")
        button.background = item_background
        // The position is stored under a resource id tag so onClick can recover which row was
        // tapped from the view alone.
        button.setTag(R.id.mosdk_announcement_content_listview_cell_button_id, position)
        button.setOnClickListener(this)
        // Row 0 is painted selected every time it is bound, which matches the dialog showing the
        // first content at start.
        if (position == 0) {
            lastSelectButton = button
            val item_select_background = DLImageTool.drawableNamed(context,"mosdk_announcement_form_content_selected_item_bg")
            button.background = item_select_background
        }
        buttons.add(position, button)
        return convertView
    }

    override fun onClick(v: View) {
        // Without a content view there is nothing to update, so taps are ignored, including the
        // selection change.
        if (null == textView) return
        if (v.id == R.id.announcement_content_button_id) {
            val index =  v.getTag(R.id.mosdk_announcement_content_listview_cell_button_id).toString().toInt()
            val content = contents?.get(index = index)
            val contentString = DLAnnouncementDialog.getContentString(content)
            // A null or empty content value formats to null, leaving the previous text in place
            // while the selection still moves.
            if (contentString != null) {
                textView.text = contentString
            }
            userSelectItem(index)
        }
    }

    /**
     * Child 0 of the list is its first visible row; rows off the screen have no view and are
     * skipped.
     */
    private fun userSelectItem(index : Int) {
        val size = contents!!.size
        for (i in 0 until size)
        {
            // Subtracting the first visible position maps a list index to a child index; for
            // example with row 4 first visible, row 6 is child 2.
            val contenetView = dllistView.getChildAt(i - dllistView.firstVisiblePosition) ?: continue
            val button = contenetView.findViewById<Button>(R.id.announcement_content_button_id)
            if(i != index)
            {
                val item_background = DLImageTool.drawableNamed(context,"mosdk_announcement_form_content_normal_item_bg")
                button.background = item_background
            }
            else
            {
                val item_select_background = DLImageTool.drawableNamed(context,"mosdk_announcement_form_content_selected_item_bg")
                button.background = item_select_background
            }

        }

    }
}
