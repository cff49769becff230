/*
 * Shared Compose building blocks for the app's settings panels, plus the colour themes that wrap
 * them. The controls are stateless: each draws the value it is given and reports user input
 * through callbacks, so the caller must hold the state and pass the new value back in. Most
 * colours come from HudColors, and the glass modifier gives the same translucent, stroked surface
 * wherever it is used. The themes region defines light and dark planner schemes and a HUD scheme,
 * each applied through MaterialTheme.
 */
package com.aldeto.screencheck.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/** Translucent rounded surface with a thin stroke. */
fun Modifier.glass(shape: RoundedCornerShape = RoundedCornerShape(18.dp)): Modifier =
    clip(shape).background(HudColors.glass).border(0.5.dp, HudColors.stroke, shape)

/** Small uppercase section heading with optional trailing text. */
@Composable
fun SectionTitle(title: String, trailing: String? = null) {
    // The weighted spacer takes all free width, so the trailing text sits at the right edge; when
    // trailing is null the title stands alone.
    Row(
        Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title.uppercase(), color = HudColors.inkDim, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp)
        Spacer(Modifier.weight(1f))
        if (trailing != null) Text(trailing, color = HudColors.inkFaint, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
    }
}

/** Labelled slider; onDragging reports true while the value changes and false when the drag ends. */
@Composable
fun SliderRow(
    title: String,
    value: Double,
    range: ClosedFloatingPointRange<Double>,
    accent: Color,
    display: String = String.format(Locale.US, "%.2f", value),
    onDragging: (Boolean) -> Unit = {},
    onChange: (Double) -> Unit
) {
    // Title and display are merged into one accessibility description. For example, title "Gain"
    // with value 0.456 gives "Gain 0.46", because the default display formats with Locale.US and
    // always uses a dot as the decimal mark.
    Column(Modifier.fillMaxWidth().semantics { contentDescription = "$title $display" }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, color = HudColors.ink, fontSize = 13.sp)
            Spacer(Modifier.weight(1f))
            Text(display, color = HudColors.inkDim, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
        }
        // The thumb position is clamped, but the text is not. For example, value 1.4 with range
        // 0.0..1.0 puts the thumb at 1.0 while the label still reads "1.40". Values pass through
        // Float, so onChange can receive widened floats such as 0.10000000149011612.
        Slider(
            value = value.toFloat().coerceIn(range.start.toFloat(), range.endInclusive.toFloat()),
            onValueChange = {
                onDragging(true)
                onChange(it.toDouble())
            },
            valueRange = range.start.toFloat()..range.endInclusive.toFloat(),
            onValueChangeFinished = { onDragging(false) },
            colors = SliderDefaults.colors(thumbColor = accent, activeTrackColor = accent)
        )
    }
}

/**
 * Both the whole row and the Switch report the next state, !checked. The row only changes if the
 * caller feeds that value back as checked.
 */
@Composable
fun ToggleRow(
    title: String,
    checked: Boolean,
    accent: Color,
    icon: ImageVector? = null,
    detail: String? = null,
    onChange: (Boolean) -> Unit
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onChange(!checked) }
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon is decorative and has no content description. The 10dp gap appears only when an
        // icon is present.
        if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = HudColors.inkDim)
            Spacer(Modifier.width(10.dp))
        }
        // This column takes the leftover width, which keeps the Switch at the end of the row. The
        // detail text is an optional second line.
        Column(Modifier.weight(1f)) {
            Text(title, color = HudColors.ink, fontSize = 14.sp)
            if (detail != null) Text(detail, color = HudColors.inkFaint, fontSize = 11.sp)
        }
        Switch(
            checked = checked,
            onCheckedChange = onChange,
            colors = SwitchDefaults.colors(checkedTrackColor = accent)
        )
    }
}

/** Segmented control: a rounded track with an accent-filled active segment. */
@Composable
fun <T> Segmented(
    options: List<T>,
    selected: T,
    label: (T) -> String,
    accent: Color,
    modifier: Modifier = Modifier,
    textColor: Color = HudColors.ink,
    trackColor: Color = Color(0x33FFFFFF),
    selectedTextColor: Color = Color.Black,
    onSelect: (T) -> Unit
) {
    // The 3dp padding shows the track colour around the segments and between them.
    Row(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .background(trackColor)
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Every option gets equal width. The active segment is found by equality, so if selected
        // is not in options nothing is highlighted, and duplicate options are all highlighted.
        options.forEach { option ->
            val active = option == selected
            // Text is limited to one line, so long labels are cut off instead of making the track
            // taller.
            Text(
                label(option),
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(9.dp))
                    .background(if (active) accent.copy(alpha = 0.9f) else Color.Transparent)
                    .clickable { onSelect(option) }
                    .padding(vertical = 7.dp),
                color = if (active) selectedTextColor else textColor,
                fontSize = 13.sp,
                fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                maxLines = 1
            )
        }
    }
}

/** Compact pill, clickable when onClick is given. */
@Composable
fun HudChip(
    text: String,
    color: Color = HudColors.ink,
    background: Color = HudColors.glass,
    onClick: (() -> Unit)? = null
) {
    // RoundedCornerShape(50) is a percentage, which rounds the ends fully. Because clickable comes
    // before padding, the padded area also responds to taps. Without onClick the chip has no click
    // behaviour.
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(background)
            .let { if (onClick != null) it.clickable { onClick() } else it }
            .padding(horizontal = 10.dp, vertical = 5.dp),
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.Monospace
    )
}

// region Themes -------------------------------------------------------------
// Light and dark planner schemes, plus the HUD scheme used by PrevisTheme.

val PlannerLight = lightColorScheme(
    primary = Color(0xFF1C1C1E),
    secondary = Color(0xFF3A3A3C),
    background = Color(0xFFF2F2F7),
    surface = Color(0xFFFFFFFF)
)

/**
 * Only four roles are set here; all other colours keep the Material dark defaults.
 */
val PlannerDark = darkColorScheme(
    primary = Color(0xFFF2F2F7),
    secondary = Color(0xFFAEAEB2),
    background = Color(0xFF000000),
    surface = Color(0xFF1C1C1E)
)

/**
 * Picks a scheme from the flag. Typography and shapes stay at MaterialTheme defaults.
 */
@Composable
fun PlannerTheme(dark: Boolean, content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (dark) PlannerDark else PlannerLight,
        content = content
    )
}

/**
 * Built from HudColors when the file is first used. Only primary, background and surface are set.
 */
val PrevisScheme = darkColorScheme(
    primary = HudColors.ink,
    background = Color.Black,
    surface = HudColors.glassStrong
)

/**
 * Always uses the dark HUD scheme, whatever the system dark setting.
 */
@Composable
fun PrevisTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = PrevisScheme, content = content)
}
// endregion
