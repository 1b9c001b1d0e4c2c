// Stand-in for Kotlin Android Extensions' synthetic views of layout fragment_flavor_parameters, written from this app's calls.
package kotlinx.android.synthetic.main.fragment_flavor_parameters.view

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.app.unito.R

val View.rvFlavourParameters: RecyclerView get() = findViewById(R.id.rvFlavourParameters)
