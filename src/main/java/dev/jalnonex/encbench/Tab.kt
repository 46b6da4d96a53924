/*
 * Defines the app's three navigation tabs, pairing each display label with its icon.
 */
package dev.jalnonex.encbench

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.ui.graphics.vector.ImageVector

enum class Tab(val label: String, val icon: ImageVector) {
    TEST("Test", Icons.Filled.PlayArrow),
    RESULTS("Results", ChartIcon),
    TOOLS("Tools", Icons.Filled.Build),
}
