/*
 * Shows OTA log lines in a RecyclerView, one string per row. Callers append lines with `addLog`
 * and wipe them with `clear`, and both change the list passed to the constructor.
 */
package com.app.unito.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.app.unito.R

class OtaLogAdapter(private val list: ArrayList<String>) : RecyclerView.Adapter<OtaLogAdapter.ViewHolder>() {

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun onBind(data: String) {
            itemView.findViewById<TextView>(R.id.textOtaLog)?.text = data
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): OtaLogAdapter.ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.row_ota_log,
                parent,
                false)
        )
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: OtaLogAdapter.ViewHolder, position: Int) {
        holder.onBind(list[position])
    }

    fun addLog(log: String){
        list.add(log)
        // The line was just appended, so its position is `lastIndex`. Only that row is inserted
        // and the existing rows stay as they are.
        notifyItemInserted(list.lastIndex)
    }

    fun clear(){
        list.clear()
        // Every row is gone, so the whole data set is reported as changed instead of as a range
        // removal.
        notifyDataSetChanged()
    }

}
