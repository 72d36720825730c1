// Stand-in for the carrier login SDK's view delegate (not served here) on an inflated custom layout.
package com.mobile.auth.gatewayauth.ui

import android.view.View

abstract class AbstractPnsViewDelegate {
    var rootView: View? = null

    fun findViewById(id: Int): View? = rootView?.findViewById(id)

    abstract fun onViewCreated(view: View)
}
