/*
 * Draws an animated voice glyph and the round button that holds it. VoiceCircleButton turns its
 * three flags into a VoiceIconMotion, picks the background colour and spoken label, and passes the
 * motion to VoiceWaveGlyph. The glyph runs two looping 0-to-1 animations. The wave value sets the
 * heights of five rounded bars through a sine with a per-bar phase offset. The pulse value drives
 * two expanding, fading rings, which are drawn in every state except Idle.
 */
package com.example.air_purifier.ui.voice

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.air_purifier.R
import com.example.air_purifier.ui.theme.BrandOrange
import com.example.air_purifier.ui.theme.BrandTeal
import kotlin.math.PI
import kotlin.math.sin

@Composable
fun VoiceWaveGlyph(
    motion: VoiceIconMotion,
    tint: Color,
    size: Dp,
    modifier: Modifier = Modifier
) {
    val transition = rememberInfiniteTransition(label = "voice-glyph")
    // A shorter duration gives a faster wave: Speaking loops every 420 ms and Idle every 1600 ms.
    val waveDurationMs = when (motion) {
        VoiceIconMotion.Speaking -> 420
        VoiceIconMotion.Listening -> 800
        VoiceIconMotion.Talking -> 1000
        VoiceIconMotion.Idle -> 1600
    }
    val wave = transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(waveDurationMs, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "glyph-wave"
    )
    val pulse = transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(if (motion == VoiceIconMotion.Speaking) 650 else 1300, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "glyph-pulse"
    )

    Canvas(modifier = modifier.size(size)) {
        val w = this.size.width
        val h = this.size.height

        if (motion != VoiceIconMotion.Idle) {
            repeat(2) { i ->
                val p = (pulse.value + i * 0.5f) % 1f
                drawCircle(
                    color = tint.copy(alpha = (1f - p) * 0.4f),
                    radius = this.size.minDimension * (p * 0.42f + 0.28f),
                    style = Stroke(width = this.size.minDimension * 0.045f)
                )
            }
        }

        val bars = 5
        // amp caps the bar height as a fraction of the canvas height, and intensity scales how far
        // bars may rise above baseH.
        val amp = if (motion == VoiceIconMotion.Speaking) 0.92f else 0.72f
        val intensity = when (motion) {
            VoiceIconMotion.Speaking -> 1f
            VoiceIconMotion.Listening -> 0.62f
            VoiceIconMotion.Talking -> 0.5f
            VoiceIconMotion.Idle -> 0.28f
        }
        val baseH = h * 0.18f
        val maxH = h * amp
        // With w = 100, barW is 10 and gap is 8, so the row is 5*10 + 4*8 = 82 wide and startX is
        // 9.
        val barW = w * 0.1f
        val gap = w * 0.08f
        // Bars are laid out horizontally and centred vertically.
        val startX = (w - (bars * barW + (bars - 1) * gap)) / 2f

        repeat(bars) { i ->
            val phase = wave.value * PI.toFloat() * 2f
            // factor stays within 0.3 to 1.0, and the 0.75 rad offset per bar makes the peak
            // travel across the row. With h = 100 and Speaking at factor 1, barH is 18 + 74 = 92.
            // Idle at factor 0.3 gives 18 + 54*0.28*0.3, about 22.5.
            val factor = 0.3f + 0.7f * (0.5f + 0.5f * sin(phase + i * 0.75f))
            val barH = baseH + (maxH - baseH) * intensity * factor
            val x = startX + i * (barW + gap)
            val cy = h / 2f
            drawRoundRect(
                color = tint,
                topLeft = Offset(x, cy - barH / 2f),
                size = Size(barW, barH),
                cornerRadius = CornerRadius(barW / 2f)
            )
        }
    }
}

@Composable
fun VoiceCircleButton(
    conversation: Boolean,
    userSpeaking: Boolean,
    ttsPlaying: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The order of branches decides ties: outside a conversation the glyph is always Idle, and
    // user speech wins over TTS playback when both flags are true.
    val motion = when {
        !conversation -> VoiceIconMotion.Idle
        userSpeaking -> VoiceIconMotion.Speaking
        ttsPlaying -> VoiceIconMotion.Talking
        else -> VoiceIconMotion.Listening
    }
    val infinite = rememberInfiniteTransition(label = "voice-circle")
    // Reverse repeat makes the button breathe from 1 up to the target and back. It still pulses to
    // 1.03 when no conversation is active.
    val scale = infinite.animateFloat(
        initialValue = 1f,
        targetValue = if (userSpeaking) 1.08f else if (conversation) 1.04f else 1.03f,
        animationSpec = infiniteRepeatable(
            animation = tween(if (userSpeaking) 420 else 900),
            repeatMode = RepeatMode.Reverse
        ),
        label = "voice-circle-scale"
    )
    // The label names the action a click will take, ending the conversation while one is active
    // and starting one otherwise.
    val description = stringResource(if (conversation) R.string.voice_end else R.string.voice_start)
    Box(
        modifier = modifier
            .size(88.dp)
            .scale(scale.value)
            .clip(CircleShape)
            .background(if (conversation) BrandOrange else BrandTeal)
            .semantics {
                contentDescription = description
            }
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The 36 dp glyph is centred inside the 88 dp circle.
        VoiceWaveGlyph(
            motion = motion,
            tint = Color.White,
            size = 36.dp
        )
    }
}
