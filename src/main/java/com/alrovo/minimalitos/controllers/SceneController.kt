/*
 * Runs two flask sprites in a GLSceneView through draft, pause, animal and finish animations,
 * choosing paks by the current droppedBall key. The constructor registers both sprites with the
 * default trigger frame and gives each a draft pak, but starts and raises only FIRST_FLASK_ID.
 * Each start method swaps the sprite's stream, starts it and sets its AnimationType.
 * startFinishAnimation clears droppedBall, so the pause, animal and finish starts do nothing until
 * it is set again. finalizeAnimation returns a sprite to draft settings and hands the front to the
 * other flask.
 */
package com.alrovo.minimalitos.controllers

import com.alrovo.minimalitos.MainActivity
import com.alrovo.minimalitos.config.Configuration.FIRST_FLASK_ID
import com.alrovo.minimalitos.config.Configuration.SECOND_FLASK_ID
import com.alrovo.minimalitos.models.AnimationType
import com.alrovo.minimalitos.views.GLSceneView

class SceneController(
    private val activity: MainActivity,
    private val scene: GLSceneView
) {

    /**
     * Key passed to PakAssetsController.getPak and CUT_FRAMES; while it is null, every start
     * method except startDraftAnimation returns without touching the scene.
     */
    var droppedBall: String? = null
    /**
     * Drafts are taken from the head of a shuffled copy and refilled only when it is empty, so
     * each entry of the draft list is used once before a new shuffle.
     */
    private var shuffled = mutableListOf<String>()
    /**
     * Trigger frame for draft playback, set at construction and restored by finalizeAnimation.
     */
    private var defaultNextTriggerFrame: Int = 24
    private var finishNextTriggerFrame: Int = 11

    init {
        scene.speed = 1f
        scene.upsertSprite(GLSceneView.Sprite(id = FIRST_FLASK_ID, nextTriggerFrame = defaultNextTriggerFrame))
        scene.upsertSprite(GLSceneView.Sprite(id = SECOND_FLASK_ID, nextTriggerFrame = defaultNextTriggerFrame))

        // Each flask gets its own random draft, so both may get the same pak; only FIRST_FLASK_ID is
        // started and put in front here.
        val flaskPak = PakAssetsController.draft.random()
        val flask2Pak = PakAssetsController.draft.random()
        scene.setStreamFromPak(id = FIRST_FLASK_ID, assetPath = flaskPak)
        scene.setStreamFromPak(id = SECOND_FLASK_ID, assetPath = flask2Pak)

        // Draft sprites report only to the activity's next listener, with no cycle listener.
        scene.setListeners(id = FIRST_FLASK_ID, cycleListener = null, nextListener = activity)
        scene.setListeners(id = SECOND_FLASK_ID, cycleListener = null, nextListener = activity)

        scene.startSprite(id = FIRST_FLASK_ID)
        scene.bringSpriteToFront(id = FIRST_FLASK_ID)
    }

    fun startDraftAnimation(id: String) {
        if (shuffled.isEmpty()) {
            shuffled = PakAssetsController.draft.shuffled().toMutableList()
        }
        val nextDraft = shuffled.removeAt(0)
        // This call takes no callback, so startSprite runs as soon as it returns, unlike the other
        // start methods.
        scene.replaceStreamPakUnloadFirst(id, nextDraft)
        scene.startSprite(id = id)
    }

    fun startPauseAnimation(id: String) {
        droppedBall?.let { dropped ->
            PakAssetsController.getPak("pause", dropped)?.let { pakAssetPath ->
                scene.setListeners(id = id, cycleListener = activity, nextListener = null)
                // Starting, typing and raising the sprite happen inside the callback, so they run
                // only when the scene invokes it after the replace.
                scene.replaceStreamPakLoadFirst(id = id, assetPath = pakAssetPath) {
                    scene.startSprite(id = id)
                    scene.setSpriteType(id = id, type = AnimationType.PAUSE)
                    scene.bringSpriteToFront(id = id)
                }
            }
        }
    }

    fun startFirstAnimalAnimation(id: String) {
        droppedBall?.let { dropped ->
            PakAssetsController.getPak("first_anim", dropped)?.let { pakAssetPath ->
                scene.replaceStreamPakLoadFirst(id = id, assetPath = pakAssetPath) {
                    scene.startSprite(id = id)
                    scene.setSpriteType(id = id, type = AnimationType.ANIMAL_ANIMATION_FIRST)
                }
            }
        }
    }

    fun startSecondAnimalAnimation(id: String, cut: Boolean = false) {
        droppedBall?.let { dropped ->
            PakAssetsController.getPak("second_anim", dropped)?.let { pakAssetPath ->
                val cutIndex = if (cut) CUT_FRAMES[dropped] else null
                scene.replaceStreamPakLoadFirst(id = id, assetPath = pakAssetPath) {
                    scene.startSprite(id = id, endFrame = cutIndex)
                    scene.setSpriteType(id = id, type = AnimationType.ANIMAL_ANIMATION_SECOND)
                }
            }
        }
    }

    fun startFinishAnimation(id: String) {
        droppedBall?.let { dropped ->
            droppedBall = null
            PakAssetsController.getPak("fin", dropped)?.let { pakAssetPath ->
                scene.replaceStreamPakLoadFirst(id = id, assetPath = pakAssetPath) {
                    scene.startSprite(id = id)
                    scene.setSpriteType(id = id, type = AnimationType.FIN)
                    scene.setListeners(id = id, cycleListener = activity, nextListener = activity)
                    // The finish animation uses trigger frame 11 instead of the default 24.
                    scene.setSpriteNextTriggerFrame(id, finishNextTriggerFrame)
                }
            }
        }
    }

    fun finalizeAnimation(id: String) {
        // Only the type, trigger frame and listeners are reset; the stream is left as it is until
        // startDraftAnimation replaces it.
        scene.setSpriteNextTriggerFrame(id, defaultNextTriggerFrame)
        scene.setSpriteType(id = id, type = AnimationType.DRAFT)
        scene.setListeners(id = id, cycleListener = null, nextListener = activity)
        val otherId = getOther(id)
        scene.bringSpriteToFront(id = otherId)
    }

    /**
     * Any id other than FIRST_FLASK_ID, even an unknown one, maps to FIRST_FLASK_ID.
     */
    private fun getOther(id: String): String {
        return when (id) {
            FIRST_FLASK_ID -> SECOND_FLASK_ID
            else -> FIRST_FLASK_ID
        }
    }

    companion object {
        /**
         * End frames per ball key, used only when startSecondAnimalAnimation is called with cut
         * set.
         */
        private val CUT_FRAMES = mapOf(
            "00" to 41,
            "0" to 44,
            "1" to 30,
            "2" to 38,
            "3" to 42,
            "4" to 40,
            "5" to 51,
            "6" to 37,
            "7" to 48,
            "8" to 44,
            "9" to 43,
            "10" to 50,
            "11" to 44,
            "12" to 41
        )
    }
}
