/*
 * Lets the user photograph a barcode with the system camera app and turns the photo into a code
 * string. On first composition the screen launches the camera, which writes to a file remembered
 * for the screen's lifetime. When the camera reports success, decodeBarcode runs on a background
 * dispatcher. A found code is emitted through ScanInputHub on the CAMERA channel and then passed
 * to onResult. Cancellation, a camera that fails to open, or a photo without a code leaves the
 * screen open with a message and the retake and close buttons.
 */
package com.draretro.pda.ui

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draretro.pda.core.ImageUtil
import com.draretro.pda.scan.ScanInputHub
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * 相机扫码（覆盖层）：请系统相机拍一张，从照片里解出条码，经 [ScanInputHub] 以 CAMERA 通道发出。
 */
@Composable
fun CameraScanScreen(onResult: (String) -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so that every shot, including retakes, targets the same file that the result
    // callback later reads back.
    val photo = remember { ImageUtil.newCameraFile(context) }
    var msg by remember { mutableStateOf("") }
    // The TakePicture contract reports only whether the photo was saved, so the image itself is
    // read back from the photo file.
    val shoot = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (!ok) { msg = "已取消拍照"; return@rememberLauncherForActivityResult }
        // Decoding a full bitmap and running ZXing is CPU work, so it runs on Dispatchers.Default;
        // msg is written after withContext returns, back in scope's context.
        scope.launch {
            val code = withContext(Dispatchers.Default) { decodeBarcode(photo) }
            if (code == null) msg = "没有识别到条码，请对准条码重拍"
            else { ScanInputHub.emit(code, "CAMERA"); onResult(code) }
        }
    }
    // Shared by the automatic first launch and the retake button; a failure to start the camera
    // activity becomes a message instead of a crash.
    fun open() {
        try { shoot.launch(ImageUtil.cameraUri(context, photo)) } catch (e: Exception) { msg = "打不开相机：${e.message}" }
    }
    // Keyed on Unit, so the camera opens once when the overlay first appears and not on later
    // recompositions.
    LaunchedEffect(Unit) { open() }

    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center) {
        Text("📷 相机扫码", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text("拍一张条码清晰的照片，自动识别", color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp)
        // Every message set on this screen is a cancellation or a failure, so it is always passed
        // with isError = true.
        MsgLine(msg, isError = true)
        Spacer(Modifier.height(16.dp))
        BigButton("重新拍照", ::open, Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
        BigButton("关闭", onClose, Modifier.fillMaxWidth(), color = Color(0xFF5B6472))
    }
}

/** 从照片解条码（先经 ImageUtil.compressJpeg 缩到最长边 1280）；读不到或没有条码时为 null。 */
internal fun decodeBarcode(photo: File): String? {
    // A missing or unreadable file gives null instead of throwing; shrinking first to a longest
    // side of 1280 caps the pixel array below at 1280×1280 ints.
    val jpg = ImageUtil.compressJpeg(runCatching { photo.readBytes() }.getOrNull() ?: return null)
    // decodeByteArray returns null for bytes it cannot decode as an image.
    val bmp = BitmapFactory.decodeByteArray(jpg, 0, jpg.size) ?: return null
    // ARGB pixels in row-major order with a stride equal to the width, which is the layout
    // RGBLuminanceSource expects.
    val px = IntArray(bmp.width * bmp.height)
    bmp.getPixels(px, 0, bmp.width, 0, 0, bmp.width, bmp.height)
    // HybridBinarizer picks thresholds per local block, which copes with the uneven lighting of
    // photos.
    val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))
    return try {
        // TRY_HARDER trades speed for accuracy; with no format hint, MultiFormatReader tries every
        // format it supports.
        MultiFormatReader().decode(image, mapOf(DecodeHintType.TRY_HARDER to true)).text
    } catch (_: ReaderException) {
        null
    }
}
