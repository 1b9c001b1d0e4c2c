// Stand-in for Kotlin Android Extensions' synthetic views of layout fragment_sterilization_add_time, written from this app's calls.
package kotlinx.android.synthetic.main.fragment_sterilization_add_time

import androidx.fragment.app.Fragment
import com.app.unito.R
import com.app.unito.custom.custom_numberpicker.WheelPicker

/**
 * requireView() throws when the fragment has no view, where the synthetic property gives null.
 */
val Fragment.fragment_sterilization_add_time_np: WheelPicker
    get() = requireView().findViewById(R.id.fragment_sterilization_add_time_np)
