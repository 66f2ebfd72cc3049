package com.brinorel.mdeivy.wsrbe.floatwindow.animation

/**
 * Float window menu layout; FloatLayout uses only the side its menu opens to.
 */
object FloatWindowMenuAnimation {
    /**
     * floatMenuOrientationLeft opens the menu to the left of the button (window on the right
     * edge), floatMenuOrientationRiht to the right. The names are used as spelled.
     */
    enum class floatMenuOrientation {
        floatMenuOrientationLeft,
        floatMenuOrientationRiht
    }
}
