package dev.jalnonex.encbench

/** A fixed benchmark mode. */
data class GridMode(val width: Int, val height: Int, val fps: Int) {
    /**
     * For example, 1920×1080 at 60 fps gives "1080p60", since the width is left out of the label.
     */
    val label get() = "${height}p$fps"

    /** Synthetic source for this mode: same resolution, with the same frame rate if there is one,
     *  else a whole multiple of it. */
    val source: Synthetic.Preset get() = Synthetic.gridSources
        .filter { it.width == width && it.height == height }
        .let { it.firstOrNull { p -> p.fps == fps } ?: it.first { p -> p.fps % fps == 0 } }
}
