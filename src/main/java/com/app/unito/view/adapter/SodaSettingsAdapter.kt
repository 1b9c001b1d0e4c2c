/*
 * Shows a list of soda settings in a RecyclerView, where each row is either a header title or a
 * value row. A value row shows an integer field, a decimal field or a toggle button, depending on
 * the parameter's inputType. Edits are written straight back into the entries of the list the
 * caller passed in, so getUpdateList and the get*Value accessors read current user input from
 * those same objects. Any change is reported through OnTextChangeListener: text edits only while
 * their field has focus, and toggles on every click.
 */
package com.app.unito.view.adapter

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.app.unito.R
import com.app.unito.model.SodaSettingsParameter
import com.app.unito.model.VIEW_BOOLEAN
import com.app.unito.model.VIEW_DOUBLE
import com.app.unito.model.VIEW_HEADER
import com.app.unito.model.VIEW_INT
import com.app.unito.utils.cursorAtEnd

/**
 * The list is held by reference and changed in place as rows are edited, so the caller sees those
 * changes in its own list.
 */
class SodaSettingsAdapter constructor(
    private val list: ArrayList<SodaSettingsParameter>,
    val onTextChangeListener: OnTextChangeListener
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * viewType is the parameter's inputType from getItemViewType. Only VIEW_HEADER gets its own
     * layout; VIEW_INT, VIEW_DOUBLE and VIEW_BOOLEAN share one layout, and ViewHolder.onBind picks
     * which control inside it to show.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_HEADER -> HeaderViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.row_set_soda_settings_header, parent, false)
            )
            else -> ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.row_set_soda_settings, parent, false)
            )
        }
    }

    /**
     * Each holder class fills itself from the same list entry, so the holder type must match the
     * layout chosen for that position's inputType.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeaderViewHolder) {
            holder.onBind(list[position])
        } else if (holder is ViewHolder) {
            holder.onBind(list[position])
        }
    }

    override fun getItemViewType(position: Int): Int {
        return list[position].inputType
    }

    /**
     * Returns the same list instance the adapter edits, so it already holds every value the user
     * has entered.
     */
    fun getUpdateList(): ArrayList<SodaSettingsParameter> {
        return list
    }

    override fun getItemCount(): Int {
        return list.size
    }

    inner class HeaderViewHolder constructor(view: View) : RecyclerView.ViewHolder(view) {
        fun onBind(parameter: SodaSettingsParameter) {
            // Only this title string takes a format argument
            itemView.findViewById<TextView>(R.id.tvSodaHeader).text = if (parameter.title == R.string.lbl_soda_sec_string) {
                itemView.context.getString(parameter.title!!, parameter.titleParam)
            } else {
                itemView.context.getString(parameter.title!!)
            }
        }
    }

    inner class ViewHolder constructor(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Holders are reused across input types, so each branch shows one control and hides the
         * other two. The int and double branches also clear the hidden field's text so an old
         * value does not stay in it.
         */
        fun onBind(parameter: SodaSettingsParameter) {
            if (parameter.inputType == VIEW_INT) {
                itemView.findViewById<ImageButton>(R.id.switchParameter).visibility = View.GONE
                itemView.findViewById<EditText>(R.id.doubleParameterEditText).visibility = View.GONE
                itemView.findViewById<EditText>(R.id.intParameterEditText).visibility = View.VISIBLE
                itemView.findViewById<EditText>(R.id.doubleParameterEditText).setText("")
                // The value is stored as a double and shown truncated here, for example 3.7 shows
                // as "3".
                itemView.findViewById<EditText>(R.id.intParameterEditText).setText(list[adapterPosition].doubleValue?.toInt().toString())
                itemView.findViewById<EditText>(R.id.intParameterEditText).cursorAtEnd()
                itemView.findViewById<EditText>(R.id.intParameterEditText)
                    .addTextChangedListener(object : TextWatcher {
                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                        }

                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                            // Empty text leaves the stored value as it was, so clearing the field
                            // keeps the last number entered.
                            if (s != null && s.isNotEmpty()) {
                                list[adapterPosition].doubleValue = s.toString().toDouble()
                            }
                        }

                        override fun afterTextChanged(s: Editable?) {
                            // setText during binding also fires this watcher. The focus check
                            // means only typing by the user reaches the listener.
                            if (itemView.findViewById<EditText>(R.id.intParameterEditText).hasFocus()) {
                                onTextChangeListener.onTextChange()
                            }
                        }
                    })
            } else if (parameter.inputType == VIEW_DOUBLE) {
                itemView.findViewById<ImageButton>(R.id.switchParameter).visibility = View.GONE
                itemView.findViewById<EditText>(R.id.doubleParameterEditText).visibility = View.VISIBLE
                itemView.findViewById<EditText>(R.id.intParameterEditText).visibility = View.GONE
                itemView.findViewById<EditText>(R.id.intParameterEditText).setText("")
                itemView.findViewById<EditText>(R.id.doubleParameterEditText).apply {
                    // Shown with Double's own formatting, for example 2.5 shows as "2.5".
                    setText(list[adapterPosition].doubleValue.toString())
                    cursorAtEnd()
                    addTextChangedListener(object : TextWatcher {
                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                        }

                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                            try {
                                if (s != null && s.isNotEmpty()) {
                                    list[adapterPosition].doubleValue = s.toString().toDouble()
                                }
                            } catch (e: Exception) {
                                list[adapterPosition].doubleValue = 0.0
                            }
                        }

                        override fun afterTextChanged(s: Editable?) {
                            if (itemView.findViewById<EditText>(R.id.doubleParameterEditText).hasFocus()) {
                                onTextChangeListener.onTextChange()
                            }
                        }
                    })
                }
            } else if (parameter.inputType == VIEW_BOOLEAN) {
                itemView.findViewById<ImageButton>(R.id.switchParameter).visibility = View.VISIBLE
                itemView.findViewById<EditText>(R.id.doubleParameterEditText).visibility = View.GONE
                itemView.findViewById<EditText>(R.id.intParameterEditText).visibility = View.GONE
                // A null boolValue is shown as unselected.
                itemView.findViewById<ImageButton>(R.id.switchParameter).isSelected = list[adapterPosition].boolValue ?: false
                itemView.findViewById<ImageButton>(R.id.switchParameter).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // The new value is the inverse of the button's current selected state, and
                        // the next statement flips the button to match, which keeps the list entry
                        // and the button in step.
                        list[adapterPosition].boolValue = !itemView.findViewById<ImageButton>(R.id.switchParameter).isSelected
                        itemView.findViewById<ImageButton>(R.id.switchParameter).isSelected =
                            !itemView.findViewById<ImageButton>(R.id.switchParameter).isSelected
                        onTextChangeListener.onTextChange()
                    }
                })
            }

            // Disabled rows dim both text fields to half alpha. The switch is only disabled, and
            // its alpha is not changed.
            if (parameter.isEnable) {
                itemView.findViewById<ImageButton>(R.id.switchParameter).isEnabled = parameter.isEnable
                itemView.findViewById<EditText>(R.id.doubleParameterEditText).isEnabled = parameter.isEnable
                itemView.findViewById<EditText>(R.id.intParameterEditText).isEnabled = parameter.isEnable

                itemView.findViewById<EditText>(R.id.doubleParameterEditText).alpha = 1.0f
                itemView.findViewById<EditText>(R.id.intParameterEditText).alpha = 1.0f
            } else {
                itemView.findViewById<ImageButton>(R.id.switchParameter).isEnabled = parameter.isEnable
                itemView.findViewById<EditText>(R.id.doubleParameterEditText).isEnabled = parameter.isEnable
                itemView.findViewById<EditText>(R.id.intParameterEditText).isEnabled = parameter.isEnable

                itemView.findViewById<EditText>(R.id.doubleParameterEditText).alpha = 0.5f
                itemView.findViewById<EditText>(R.id.intParameterEditText).alpha = 0.5f
            }
            // The row label follows the same formatting rule as the header title.
            itemView.findViewById<TextView>(R.id.tvSodaParameter).text = if (parameter.title == R.string.lbl_soda_sec_string) {
                itemView.context.getString(parameter.title!!, parameter.titleParam)
            } else {
                itemView.context.getString(parameter.title!!)
            }
        }
    }

    /**
     * An index out of range or a null value gives 0. Otherwise the value is truncated, for example
     * 4.9 gives 4.
     */
    fun getIntValue(i: Int): Int {
        return list.getOrNull(i)?.doubleValue?.toInt() ?: 0
    }

    /**
     * An index out of range or a null doubleValue makes the !! throw a NullPointerException.
     */
    fun getDoubleValue(i: Int): Double {
        return list.getOrNull(i)?.doubleValue!!
    }

    /**
     * An index out of range or a null boolValue gives false.
     */
    fun getBooleanValue(i: Int): Boolean {
        return list.getOrNull(i)?.boolValue ?: false
    }

    /**
     * Implemented by the owner of the adapter to react when any row's value changes.
     */
    interface OnTextChangeListener {
        fun onTextChange()
    }
}
