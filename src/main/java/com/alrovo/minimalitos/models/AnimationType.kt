/*
 * Phase tags that a scene sprite carries as a round plays out.
 */
package com.alrovo.minimalitos.models

enum class AnimationType {
    DRAFT,
    PAUSE,
    ANIMAL_ANIMATION_FIRST,
    ANIMAL_ANIMATION_SECOND,
    FIN
}
