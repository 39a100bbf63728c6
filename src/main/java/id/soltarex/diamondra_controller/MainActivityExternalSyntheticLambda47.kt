package id.soltarex.diamondra_controller

import android.view.View

class MainActivityExternalSyntheticLambda47(
    private val activity: MainActivity, 
    private val text: String,
    private val number: Long,
    private val label: String,
    private val value: String
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Forwards the five captured values and the clicked view to MainActivity, in this order.
        MainActivity.r8LambdaCcgkLXlq4lsQsG3naI8C9eVQgvE(
            activity,
            text,
            number,
            label,
            value,
            view
        )
    }
}
