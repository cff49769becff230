package com.aldeto.screencheck.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.aldeto.screencheck.AppGraph
import com.aldeto.screencheck.core.SetReview
import com.aldeto.screencheck.review.ReviewAvailability
import kotlinx.coroutines.launch

/**
 * Shared sheet shell: theme, glass container, and a scrollable padded column, so long review
 * output can scroll inside the sheet.
 */
@Composable
private fun HudSheet(onDismiss: () -> Unit, content: @Composable () -> Unit) {
    PrevisTheme {
        ModalBottomSheet(onDismissRequest = onDismiss, containerColor = HudColors.glassStrong) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 18.dp)
                    .padding(bottom = 28.dp),
            ) { content() }
        }
    }
}

// ---- Readiness — last shot pre-flight + Review with AI ----

@Composable
fun ReadinessSheet(graph: AppGraph, onDismiss: () -> Unit) {
    val state by graph.engine.state.collectAsState()
    val scope = rememberCoroutineScope()
    var review by remember { mutableStateOf<SetReview?>(null) }
    var reviewMessage by remember { mutableStateOf<String?>(null) }
    var reviewing by remember { mutableStateOf(false) }
    var availability by remember { mutableStateOf<ReviewAvailability?>(null) }
    // Availability stays null until this check returns. Meanwhile the button is disabled and no
    // hint below is shown.
    LaunchedEffect(Unit) { availability = graph.reviewer.availability() }
    HudSheet(onDismiss) {
        Eyebrow("Last shot pre-flight")
        Spacer(Modifier.height(6.dp))
        if (state.lastShot == null) {
            MonoText("No shot on wrist yet", 11f)
        } else {
            val s = state
            // `state` is a delegated property, so the null check above cannot smart-cast
            // `lastShot`. The snapshot is read again here and asserted non-null.
            val lastShot = requireNotNull(s.lastShot)
            ReadinessRow("Framed", lastShot.audit.readiness.framed)
            ReadinessRow("Lighting", lastShot.audit.readiness.lighting)
            ReadinessRow("Pose clarity", lastShot.audit.readiness.poseClarity)
            ReadinessRow("Freshness", lastShot.audit.readiness.freshness)
            // A null mount side shows as a dash, and the value is upper-cased for display.
            ReadinessRow("Mount side", (lastShot.audit.readiness.mountSide ?: "-").uppercase())
            if (lastShot.audit.reasons.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                lastShot.audit.reasons.forEach { MonoText("• $it", fontSize = 10f, tone = HudColors.textSecondary) }
            }
        }
        Spacer(Modifier.height(14.dp))
        Hairline()
        Spacer(Modifier.height(12.dp))
        HudPillButton(
            "Review with AI — Claude",
            onClick = {
                if (!reviewing && availability == ReviewAvailability.Available) {
                    // The flag is set before launching, so a second tap during a review is ignored
                    // even before recomposition disables the button.
                    reviewing = true
                    scope.launch {
                        graph.reviewWithAi()
                            .onSuccess { review = it; reviewMessage = null }
                            .onFailure {
                                // Clearing the old result keeps an earlier coached review from
                                // showing beside this failure message.
                                review = null
                                reviewMessage = "Claude could not review this set: ${it.message}"
                            }
                        // Runs after either outcome, so the button re-enables once the review
                        // ends, whether or not it succeeded.
                        reviewing = false
                    }
                }
            },
            enabled = !reviewing && availability == ReviewAvailability.Available,
        )
        if (availability == ReviewAvailability.NetworkDisabled) {
            MonoText("Enable outbound permission to use Claude. Offline mode remains active.", tone = HudColors.amber)
        } else if (availability == ReviewAvailability.MissingKey) {
            MonoText("Add your Anthropic key to enable Claude review.", tone = HudColors.amber)
        }
        reviewMessage?.let { MonoText(it, tone = HudColors.amber) }
        review?.let { r ->
            when (r) {
                is SetReview.Coached -> {
                    Spacer(Modifier.height(10.dp))
                    MonoText("Reviewed by ${r.model}", fontSize = 10f, tone = HudColors.textSecondary)
                    Spacer(Modifier.height(6.dp))
                ReadinessRow("Framed", r.readiness.framed)
                    ReadinessRow("Lighting", r.readiness.lighting)
                    ReadinessRow("Pose clarity", r.readiness.poseClarity)
                    ReadinessRow("Freshness", r.readiness.freshness)
                    // A null mount side shows as a dash. The reviewed value is shown as returned.
                    ReadinessRow("Mount side", r.readiness.mountSide ?: "-")
                    r.reasons.forEach { MonoText("• $it", fontSize = 10f, tone = HudColors.textSecondary) }
                    r.suggestions.forEach { MonoText("↳ $it", tone = HudColors.amber) }
                }
                is SetReview.NoCovers -> MonoText(r.message, tone = HudColors.textSecondary)
                is SetReview.NotEnoughPlays -> MonoText(
                    "Claude needs more valid reps for a share-safe review.",
                    tone = HudColors.amber,
                )
            }
        }
    }
}

@Composable
private fun ReadinessRow(label: String, value: String) = HudRow(label, value)

@Composable
private fun StatusLine(label: String, value: String, active: Boolean) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot is amber when active and tertiary when not.
        Box(
            Modifier.size(6.dp).clip(CircleShape)
                .background(if (active) HudColors.amber else HudColors.textTertiary),
        )
        Spacer(Modifier.width(10.dp))
        // The weighted label takes the remaining width, which pushes the value to the row's end.
        MonoText(label, fontSize = 10f, modifier = Modifier.weight(1f))
        MonoText(value, fontSize = 10f, tone = HudColors.textPrimary)
    }
}

@Composable
private fun MicroChip(text: String, modifier: Modifier = Modifier) {
    // One shape is used for both clip and border, so the outline follows the clipped corners.
    val shape = RoundedCornerShape(4.dp)
    Box(
        modifier
            .clip(shape)
            .background(HudColors.glassWhite)
            .border(0.5.dp, HudColors.hairline, shape)
            .padding(horizontal = 6.dp, vertical = 3.dp),
    ) { MonoText(text, fontSize = 9f, tone = HudColors.textSecondary) }
}
