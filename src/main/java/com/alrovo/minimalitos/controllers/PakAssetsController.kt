/*
 * Builds relative .pak asset paths for the draft, finish and pause sets and two numbered animation
 * sets, and looks one up by kind name and ball code. The finish, pause and animation lists start
 * with an extra _00 entry, and getPak shifts every code except "00" by one.
 */
package com.alrovo.minimalitos.controllers

import android.util.Log

object PakAssetsController {

    private enum class PakKind(val dir: String, val prefix: String) {
        DRAFT("draft", "draft"),
        FINISH("finish", "finish"),
        PAUSE("pause", "pause"),
    }

    private fun format(ball: Int): String = if (ball == 0) "0" else ball.toString()

    private fun path(kind: PakKind, ball: Int): String =
        "${kind.dir}/${kind.prefix}_${format(ball)}.pak"

    private fun draft(ball: Int): String = path(PakKind.DRAFT, ball)
    private fun fin(ball: Int): String = path(PakKind.FINISH, ball)
    private fun pause(ball: Int): String = path(PakKind.PAUSE, ball)

    fun draftList(range: IntRange): List<String> =
        range.map(::draft)

    /**
     * fin(0) gives finish/finish_0.pak, and the suffix swap turns it into finish/finish_00.pak,
     * placed ahead of the range, so 0..12 yields 14 paths.
     */
    fun finList(range: IntRange): List<String> =
        listOf(fin(0).replace("_0.pak", "_00.pak")) + range.map(::fin)

    fun pauseList(range: IntRange): List<String> =
        listOf(pause(0).replace("_0.pak", "_00.pak")) + range.map(::pause)

    fun animList(part: Int, range: IntRange): List<String> =
        listOf(anim(part,0).replace("_0.pak", "_00.pak")) + range.map { anim(part,it) }

    val draft: List<String> = draftList(0..12)
    val pause: List<String> = pauseList((0..12))
    val fin: List<String> = finList((0..12))
    val first_anim: List<String> = animList(1,0..12)
    val second_anim: List<String> = animList(2,0..12)

    /**
     * Kind matching ignores case. An unknown kind, or an index past the list's end, returns null.
     * For example, ("fin", "5") gives index 6, which is finish/finish_5.pak, and an unparsable
     * code counts as 0, giving index 1.
     */
    fun getPak(kind: String, ballCode: String): String? {

        // "00" maps to the leading _00 entry; any other code is shifted by one
        val index = if (ballCode == "00") 0 else (ballCode.toIntOrNull() ?: 0) + 1

        val list = when(kind.lowercase()){
            "first_anim" -> first_anim
            "second_anim" -> second_anim
            "pause" -> pause
            "draft" -> draft
            "fin" -> fin
            else -> null
        } ?: return null

        Log.d("LIST", list.toString())

        return list.getOrNull(index)
    }

    /**
     * For example, anim(2, 7) gives anim_2/anim_2_7.pak.
     */
    private fun anim(animNumber: Int, ball: Int): String =
        "anim_$animNumber/anim_${animNumber}_${format(ball)}.pak"
}
