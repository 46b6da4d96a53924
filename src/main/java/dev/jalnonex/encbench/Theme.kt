/*
 * Supplies composed content with a Material color scheme and a matching chart palette, and defines
 * a small line-chart icon. EncBenchTheme reads the system dark-mode flag and uses that one flag to
 * choose both the Material scheme and DarkChart or LightChart. It installs both together, so
 * everything inside sees a consistently light or dark set of colors. Chart colors are read through
 * LocalChartColors, not through MaterialTheme.
 */
package dev.jalnonex.encbench

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

// Light chart palette
private val LightChart = ChartColors(
    Color(0xFFFCFCFB), Color(0xFF0B0B0B), Color(0xFF52514E),
    Color(0xFF898781), Color(0xFFE1E0D9), Color(0xFFC3C2B7),
    listOf(0xFF2A78D6, 0xFFEB6834, 0xFF1BAF7A, 0xFFEDA100, 0xFFE87BA4, 0xFF008300).map { Color(it) },
    Color(0xFF0CA30C), Color(0xFFFAB219), Color(0xFFD03B3B),
)

// Dark chart palette
private val DarkChart = ChartColors(
    Color(0xFF1A1A19), Color(0xFFF0EFEC), Color(0xFFC3C2B7),
    Color(0xFF898781), Color(0xFF2C2C2A), Color(0xFF383835),
    listOf(0xFF3987E5, 0xFFD95926, 0xFF199E70, 0xFFC98500, 0xFFD55181, 0xFF008300).map { Color(it) },
    Color(0xFF0CA30C), Color(0xFFFAB219), Color(0xFFD03B3B),
)

/**
 * Defaults to LightChart, so a read outside EncBenchTheme still returns a palette; being static, a
 * change of provided value recomposes everything under the provider rather than tracking
 * individual readers.
 */
val LocalChartColors: ProvidableCompositionLocal<ChartColors> = staticCompositionLocalOf { LightChart }

/** Minimal line-chart icon. */
val ChartIcon: ImageVector =
    ImageVector.Builder("chart", 24.dp, 24.dp, 24f, 24f).apply {
        // The 24-unit viewport matches the 24dp size, so each path coordinate is one dp; the path
        // has no fill, only a 2-unit round black stroke.
        addPath(
            PathBuilder().run {
                moveTo(3f, 3f); lineTo(3f, 21f); lineTo(21f, 21f)   // axes
                moveTo(6.5f, 16f); lineTo(10.5f, 11f); lineTo(14f, 14f); lineTo(19.5f, 7f)  // series trend
                nodes
            },
            stroke = SolidColor(Color.Black), strokeLineWidth = 2f,
            strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round,
        )
    }.build()

@Composable
fun EncBenchTheme(content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    val ctx = LocalContext.current
    val scheme = when {
        // From API 31 the scheme comes from the device's dynamic colors; older versions get fixed
        // primary and secondary colors with all other roles left at their defaults.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            if (dark) dynamicDarkColorScheme(ctx) else dynamicLightColorScheme(ctx)
        dark -> darkColorScheme(primary = Color(0xFF8DB8F2), secondary = Color(0xFFB5C4DC))
        else -> lightColorScheme(primary = Color(0xFF1C5CAB), secondary = Color(0xFF52627A))
    }
    // The chart palette follows only the dark flag, so on dynamic-color devices it stays fixed
    // while the Material scheme changes with the device colors.
    val colors = if (dark) DarkChart else LightChart
    CompositionLocalProvider(LocalChartColors provides colors) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
