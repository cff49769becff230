package com.aldeto.screencheck.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.aldeto.screencheck.AppGraph
import com.aldeto.screencheck.engine.LivePrevisEngine
import com.aldeto.screencheck.export.Exports
import com.aldeto.screencheck.record.TakeResult
import java.io.File

/**
 * Panel shown after a take is saved: summary, file list and export actions.
 */
@Composable
fun TakeSavedSheet(take: TakeResult, context: Context) {
    Text("Take saved", color = HudColors.ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
    Text(
        "Scene ${take.summary.scene} · Take ${take.summary.take} · " +
            "${take.summary.frames} frames · ${take.summary.droppedFrames} dropped",
        color = HudColors.inkDim, fontSize = 12.sp,
    )
    SectionTitle("Files")
    take.files.forEach { Text(it, color = HudColors.ink, fontSize = 13.sp) }
    Text(take.folder.absolutePath, color = HudColors.inkFaint, fontSize = 10.sp)

    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Each tap starts a new thread so the UI thread stays responsive; repeated taps run in
        // parallel.
        Button(onClick = { Thread { shareTakeZip(context, take) }.start() }) { Text("Share .zip") }
        OutlinedButton(onClick = { Thread { saveTakeToGallery(context, take) }.start() }) {
            Text("Save to gallery")
        }
    }
}

private fun shareTakeZip(context: Context, take: TakeResult) {
    val zip = Exports.zipFolder(context, take.folder)
    // Thread started by the button, not the UI thread, so the share sheet is posted back to the
    // main looper once the zip exists.
    Handler(Looper.getMainLooper()).post { Exports.share(context, zip, "application/zip", "Share take") }
}

private fun saveTakeToGallery(context: Context, take: TakeResult) {
    // Only Composite.mp4 from the take folder is saved, filed under the folder's name.
    Exports.saveVideoToGallery(context, File(take.folder, "Composite.mp4"), take.folder.name)
    // Toast needs a Looper thread, so it is posted to the main looper rather than shown from the
    // worker thread.
    Handler(Looper.getMainLooper()).post {
        Toast.makeText(context, "Saved to Movies › Screen Check", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Sheet for the high-quality key: holds the key snapshot and an image the user
 * can import from the content picker.
 */
@Composable
fun HighQualityKeySheet(graph: AppGraph, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val snapshot = remember { mutableStateOf<LivePrevisEngine.KeySnapshot?>(null) }
    val imported = remember { mutableStateOf<Bitmap?>(null) }

    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            // uri is null when the picker is cancelled, and openInputStream may return null,
            // leaving the previous image in place. use closes the stream, and decodeStream yields
            // null for undecodable data.
            context.contentResolver.openInputStream(uri)?.use { stream ->
                imported.value = BitmapFactory.decodeStream(stream)
            }
        }
    }

    HudSheet(onDismiss = onDismiss) {
        highQualityKeySheetContent(graph, context, pick, snapshot, imported)
    }
}
