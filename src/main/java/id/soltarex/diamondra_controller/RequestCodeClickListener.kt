/*
 * A click listener that holds the message, seller number, clip label and activation code, and on
 * click passes them with the clicked view to MainActivity.requestRegistrationCode.
 */
package id.soltarex.diamondra_controller

import android.view.View

class RequestCodeClickListener(
    private val activity: MainActivity, 
    private val message: String,
    private val sellerNumber: Long,
    private val clipLabel: String,
    private val activationCode: String
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Forwards the five captured values and the clicked view to MainActivity, in this order.
        MainActivity.requestRegistrationCode(
            activity,
            message,
            sellerNumber,
            clipLabel,
            activationCode,
            view
        )
    }
}
