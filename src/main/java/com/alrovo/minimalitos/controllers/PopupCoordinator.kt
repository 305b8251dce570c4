/*
 * Shows the jackpot popup in place of the GL scene. It sets up the popup right away, then on the
 * scene's view queue hides the scene and shows the popup. When the popup finishes, it restarts the
 * scene, makes it visible and calls onEnd.
 */
package com.alrovo.minimalitos.controllers

import android.view.View
import com.alrovo.minimalitos.views.GLSceneView
import com.alrovo.minimalitos.views.JackpotPopupView

class PopupCoordinator(
    private val scene: GLSceneView,
    private val popup: JackpotPopupView
) {
    fun showOnce(amount: Double, precision: Int, symbol: String, receiptIds: Set<Int>, onEnd: () -> Unit) {
        popup.prepare()
        popup.setPrecision(precision)
        popup.setSymbol(symbol)
        popup.setIds(receiptIds)

        scene.post {
            scene.visibility = View.INVISIBLE
            popup.bringToFront()
            popup.show(amount){
                scene.startScene()
                scene.visibility = View.VISIBLE
                onEnd()
            }
        }
    }
}
