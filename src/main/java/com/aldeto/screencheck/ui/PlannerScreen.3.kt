package com.aldeto.screencheck.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.aldeto.screencheck.session.ScreenCheckSession

// Saves the current setup under the entered name and closes the save dialog.
private fun saveSetupAndHide(
    session: ScreenCheckSession,
    name: MutableState<String>,
    showSave: MutableState<Boolean>,
) {
    session.saveCurrentSetup(name.value)
    showSave.value = false
}

@Composable
private fun Readout(title: String, value: String) {
    // Top alignment keeps the value level with the title's first line when the title wraps.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The title's weight gives it all width the value leaves, so values sit flush right and a
        // long title wraps rather than squeezing the value.
        Text(
            title,
            Modifier.weight(1f),
            color = MaterialTheme.colorScheme.secondary,
            fontSize = 13.sp,
        )
        Text(
            value,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
