/*
 * Shows a list of flavour parameters, one row per entry, each with a label and an editable number
 * field. Typed numbers are parsed and written straight back into the parameter objects, so
 * `updateList` returns the edited values. The value of row 10 is copied into the shared
 * `threshold`, and after every edit in any row the listener is told whether that threshold is
 * below 100. Rows 0–2, 10 and 11 get range filters. Rows 3–9 are collapsed to zero size.
 */
package com.app.unito.view.adapter

import android.annotation.SuppressLint
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.app.unito.R
import com.app.unito.utils.InputFilterMinMax
import com.app.unito.view.fragment.FlavorParametersFragment

class FlavourParameterAdapter(
    private val list: ArrayList<FlavorParametersFragment.FlavourParameter>,
    val onTextChangeListener: OnTextChangeListener
) : RecyclerView.Adapter<FlavourParameterAdapter.ViewHolder>() {
    /**
     * Shared by all rows. It is set from row 10 on bind and on each parsed edit of that row. Until
     * row 10 is bound it stays 0.0, so any edit reports true.
     */
    var threshold: Double = 0.0
    /**
     * Returns the same list object the adapter was built with, not a copy, so it holds every value
     * parsed from the rows.
     */
    val updateList:  ArrayList<FlavorParametersFragment.FlavourParameter> get() {
        return list
    }
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private var watcher: TextWatcher? = null
        /**
         * Hidden rows get a zero width and height as well as GONE, so they take no space in the
         * list. Reassigning the params makes the new size take effect.
         */
        fun setVisibility(visible: Boolean) {
            val params = itemView.layoutParams as RecyclerView.LayoutParams
            if (visible) {
                params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                itemView.visibility = View.VISIBLE
            } else {
                itemView.visibility = View.GONE
                params.height = 0;
                params.width = 0;
            }
            itemView.layoutParams = params

        }

        @SuppressLint("SuspiciousIndentation")
        fun onBind(data: FlavorParametersFragment.FlavourParameter, position: Int) {
            itemView.findViewById<TextView>(R.id.textView25)?.text = data?.type
            // The old watcher is removed before the text is set. Otherwise setting the text would
            // fire it, and it would write this row's value into the parameter object from the
            // earlier bind.
            watcher?.let { itemView.findViewById<TextView>(R.id.etText)?.removeTextChangedListener(it) }
            itemView.findViewById<TextView>(R.id.etText)?.text = data?.value.toString()
            // Row 10 seeds `threshold` on bind, so the other rows compare against its current
            // value even before it is edited.
            if (position == 10) {
                threshold = data.value!!
            }
            // Each filter is given its lower and upper bound as strings, for example 100 to 3000
            // for row 10.
            when (position) {
                0, 1, 2 -> {
                    itemView.findViewById<TextView>(R.id.etText)?.filters =
                        arrayOf(InputFilterMinMax("0", "6"))
                }
                10 -> {
                    itemView.findViewById<TextView>(R.id.etText)?.filters =
                        arrayOf(InputFilterMinMax("100", "3000"))
                }
                11 -> {
                    itemView.findViewById<TextView>(R.id.etText)?.filters =
                        arrayOf(InputFilterMinMax("1", "180"))
                }

            }
            // A new watcher is added on every bind, replacing the one from the row bound earlier.
            watcher = object : TextWatcher {
                override fun beforeTextChanged(
                    text: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
                    // Empty text is skipped, so clearing the field leaves the last parsed value in
                    // the data object.
                    if (text?.isNotEmpty() == true) {
                        try {
                            // Text that does not parse as a double, such as "-" or ".", throws.
                            // The exception is caught and printed, and the data keeps its previous
                            // value.
                            data?.value = text.toString().toDouble()
                            if (position == 10) {
                                threshold = data.value!!
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }

                }

                // For row 10, typing 50 sets `threshold` to 50, so the listener gets true and the
                // field turns red. Typing 150 gives false and white text. Other rows only report
                // the current threshold and leave the colour unchanged.
                override fun afterTextChanged(editable: Editable?) {
                    if (position == 10) {
                        if (threshold < 100) {
                            onTextChangeListener.onTextChange(true)
                            itemView.findViewById<TextView>(R.id.etText)
                                ?.setTextColor(
                                    ContextCompat.getColor(
                                        itemView.context,
                                        R.color.red
                                    )
                                )
                        } else {
                            onTextChangeListener.onTextChange(false)
                            itemView.findViewById<TextView>(R.id.etText)
                                ?.setTextColor(
                                    ContextCompat.getColor(
                                        itemView.context,
                                        R.color.white
                                    )
                                )
                        }

                    } else {
                        if (threshold < 100) {
                            onTextChangeListener.onTextChange(true)
                        } else {
                            onTextChangeListener.onTextChange(false)
                        }
                    }
                }

            }
            // The watcher is attached after the text is set, so the initial text does not trigger
            // it.
            itemView.findViewById<TextView>(R.id.etText)?.addTextChangedListener(watcher)
            // Rows 3 to 9 are hidden
            if (position < 3 || position > 9) {
                setVisibility(true)
            }else{
                setVisibility(false)
            }
        }
    }

    /**
     * The row is inflated with attachToRoot false, because RecyclerView attaches it itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflate =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.row_flavour_parameter, parent, false)
        return ViewHolder(inflate)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.onBind(list[position], position)
    }

    /**
     * Receives true when `threshold` is below 100 and false otherwise, after every edit in any
     * row.
     */
    interface OnTextChangeListener {
        fun onTextChange(value: Boolean)
    }
}
