package com.aldeto.screencheck.ui

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material.icons.rounded.Upload
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.aldeto.screencheck.AppGraph
import com.aldeto.screencheck.core.HighQualityKeyManifest
import com.aldeto.screencheck.engine.LivePrevisEngine
import com.aldeto.screencheck.export.Exports
import java.util.Locale

// Content of the high-quality key sheet: capture a key snapshot, export it as a
// key package and review an imported result.
@Composable
internal fun HighQualityKeySheetContent(
  graph: AppGraph,
  context: Context,
  pick: ManagedActivityResultLauncher<String, android.net.Uri?>,
  snapshotState: MutableState<LivePrevisEngine.KeySnapshot?>,
  importedState: MutableState<Bitmap?>,
) {
  Text("High Quality Key", color = HudColors.ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
  Text(
    "1. Capture the camera frame, Screen Check's alpha hint and the composite. 2. Export a .screencheckkey package for a desktop keying or compositing tool. 3. Import the finished RGBA PNG to review it here.",
    color = HudColors.inkDim,
    fontSize = 12.sp,
  )
  Spacer(Modifier.height(8.dp))
  Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
    // Grab everything needed to assemble a key package in this one frame.
    Button(onClick = { graph.engine.captureKeySnapshot { result ->
      result.getOrNull()?.let { snapshotState.value = it }
      result.exceptionOrNull()?.let { throwable -> Toast.makeText(context, throwable.message, Toast.LENGTH_LONG).show() }
    } }) {
      Icon(Icons.Rounded.PhotoCamera, contentDescription = null, tint = HudColors.ink, modifier = Modifier.size(18.dp))
      Text(" Capture")
    }
    // Disabled until something has been captured.
    val snapshot = snapshotState.value
    OutlinedButton(
      onClick = {
        val snap = snapshotState.value
        if (snap != null) {
          // Settings and engine state are read when Export is tapped, on the main thread, so the
          // manifest records the values current at export time, which may differ from those at
          // capture.
          val s = graph.session.settings
          val state = graph.engine.state.value
          // Build the manifest, write the package off the main thread, then share it from the main thread.
          Thread {
            // Manifest dimensions come from the original camera frame, not from the alpha hint or
            // preview bitmaps.
            val manifest = HighQualityKeyManifest(
              createdAt = Exports.isoNow(),
              width = snap.original.width,
              height = snap.original.height,
              matteMode = s.matteMode.raw,
              keyColor = s.keyColor.name.lowercase(Locale.ROOT),
              keyStrength = s.keyStrength,
              edgeSoftness = s.edgeSoftness,
              despill = s.despill,
              depthMode = graph.engine.capabilities.preferredMode.title,
              protectPeople = s.protectPeople,
              depthActive = state.depthActive,
              screenDistance = s.screenDistance,
              source = "video-frame",
              screenPlaneTilt = state.screenPlaneTilt,
            )
            val file = Exports.writeKeyPackage(context, snap.original, snap.alphaHint, snap.preview, manifest)
            // Sharing starts UI from the context, so the result is posted back to the main looper
            // once the package file exists.
            Handler(Looper.getMainLooper()).post { Exports.share(context, file, "application/zip", "Export key package") }
          }.start()
        }
      },
      enabled = snapshot != null,
    ) {
      Icon(Icons.Rounded.Upload, contentDescription = null, modifier = Modifier.size(18.dp))
      Text(" Export")
    }
    // Pull a finished, externally-keyed frame back in for review.
    OutlinedButton(
      onClick = { pick.launch("image/png") },
    ) {
      Icon(Icons.Rounded.PhotoCamera, contentDescription = null, modifier = Modifier.size(18.dp))
      Text(" Import Result")
    }
  }
  // Shows the composite of the most recent capture, refreshed whenever a new snapshot replaces it.
  snapshotState.value?.let { snapshot ->
    Image(
      bitmap = snapshot.preview.asImageBitmap(),
      contentDescription = "Captured composite",
      modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
    )
  }
  // The imported image is shown independently of any capture, whenever importedState holds a
  // bitmap.
  importedState.value?.let { imported ->
    SectionTitle("Imported result")
    Image(bitmap = imported.asImageBitmap(), contentDescription = "Imported key", modifier = Modifier.fillMaxWidth())
  }
}
