/*
 * Drives a looping text status while a Wi-Fi connection is in progress. startAnimation resolves
 * the localized strings once and picks one of three frame styles at random. Every 400 ms on the
 * main thread it builds a frame from the frame counter and hands it to the caller's statusUpdater.
 * Each start cancels the previous job, so one instance runs at most one loop until stopAnimation.
 * Every style picks its symbols by taking the frame count modulo a list length, so the patterns
 * repeat.
 */
package com.calnolia.xtplushpaper.utils

import android.content.Context
import com.calnolia.xtplushpaper.R
import java.util.concurrent.CancellationException
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * WiFi连接动画效果
 */
class WiFiConnectionAnimation {
    /**
     * Null when idle; replaced by each start and cleared by stopAnimation.
     */
    private var animationJob: Job? = null
    
    // 旋转图标列表
    private val wifiIcons = listOf("📶", "📡", "🌐", "⚡", "🔗", "📱", "💫", "✨")
    
    // 动态符号列表
    private val dynamicSymbols = listOf("●", "○", "◆", "◇", "▲", "△", "■", "□", "★", "☆")
    
    // 基础消息和提示消息将在startAnimation中从上下文获取
    
    // 开始动画 - 接收Context参数以获取本地化资源
    fun startAnimation(context: Context, statusUpdater: (String) -> Unit) {
        // Cancelling first keeps two loops from writing to the same statusUpdater.
        stopAnimation()
        
        // 获取本地化资源
        val baseMessage = context.getString(R.string.wifi_animation_base_message, "E-Paper")
        val tipMessage = context.getString(R.string.wifi_animation_tip_message)
        val connectionTexts = listOf(
            context.getString(R.string.wifi_animation_status_connecting),
            context.getString(R.string.wifi_animation_status_establishing),
            context.getString(R.string.wifi_animation_status_syncing),
            context.getString(R.string.wifi_animation_status_optimizing)
        )
        
        // The scope is created per call and not kept, so this job is the only handle for
        // cancelling. Because it runs on Dispatchers.Main, statusUpdater can touch views directly.
        animationJob = CoroutineScope(Dispatchers.Main).launch {
            var frameCount = 0
            // Fixed for the life of this loop; a restart may pick a different mode.
            val animationMode = AnimationMode.values().random() // 随机选择动画模式
            
            try {
                // Loops until cancelled. Cancellation arrives at delay as a CancellationException,
                // which the catch absorbs.
                while (true) {
                    val animatedMessage = generateCoolAnimation(
                        frameCount,
                        animationMode,
                        baseMessage,
                        tipMessage,
                        connectionTexts
                    )
                    statusUpdater(animatedMessage)
                    frameCount++
                    delay(400) // 0.4秒更新一次
                }
            } catch (e: CancellationException) {
                // 动画被取消，正常结束
            }
        }
    }
    
    private fun generateCoolAnimation(
        frameCount: Int,
        mode: AnimationMode,
        baseMessage: String,
        tipMessage: String,
        connectionTexts: List<String>
    ): String {
        return when (mode) {
            AnimationMode.PULSE -> generatePulseAnimation(frameCount, baseMessage, tipMessage)
            AnimationMode.SPARKLE -> generateSparkleAnimation(frameCount, baseMessage, tipMessage)
            AnimationMode.ROTATE -> generateRotateAnimation(frameCount, baseMessage, tipMessage, connectionTexts)
        }
    }

    private fun generatePulseAnimation(frameCount: Int, baseMessage: String, tipMessage: String): String {
        // The sine is shifted into 0..1. At frame 0 the intensity is 0.5, giving ●○○; at frame 5,
        // sin(1.5)≈0.997 gives ≈0.999, so ●●●.
        val intensity = (sin(frameCount * 0.3) + 1) / 2 // 0到1之间的值
        val progressDots = when {
            intensity > 0.8 -> "●●●"
            intensity > 0.6 -> "●●○"
            intensity > 0.4 -> "●○○"
            else -> "○○○"
        }
        // The icon cycles through the 8 wifiIcons independently of the dots, and tipMessage
        // follows the pattern with no space.
        return "${wifiIcons[frameCount % wifiIcons.size]} $baseMessage $progressDots$tipMessage"
    }
    
    private fun generateWaveAnimation(frameCount: Int, baseMessage: String, tipMessage: String): String {
        val waveLength = 5
        val wavePattern = StringBuilder()
        for (i in 0 until waveLength) {
            val position = (i * 2 + frameCount) % 8
            when {
                position < 2 -> wavePattern.append("○")
                position < 4 -> wavePattern.append("◐")
                position < 6 -> wavePattern.append("●")
                else -> wavePattern.append("◑")
            }
        }
        return "${wifiIcons[frameCount % wifiIcons.size]} $baseMessage $wavePattern$tipMessage"
    }
    
    private fun generateSparkleAnimation(frameCount: Int, baseMessage: String, tipMessage: String): String {
        // Grows from one to six sparkles and then wraps: frame 5 gives 6, frame 6 gives 1.
        val sparkleCount = (frameCount % 6) + 1
        val sparkles = "✨".repeat(sparkleCount)
        return "${wifiIcons[frameCount % wifiIcons.size]} $baseMessage $sparkles$tipMessage"
    }
    
    private fun generateRotateAnimation(
        frameCount: Int,
        baseMessage: String,
        tipMessage: String,
        connectionTexts: List<String>
    ): String {
        val phases = listOf("◐", "◓", "◑", "◒")
        val phase = phases[frameCount % phases.size]
        // The phase cycles every 4 frames and the status text every connectionTexts.size (4)
        // frames; for example, frame 6 shows ◑ with the third text, the syncing status.
        val statusText = connectionTexts[frameCount % connectionTexts.size]
        return "${wifiIcons[frameCount % wifiIcons.size]} $phase $statusText$tipMessage"
    }
    
    private enum class AnimationMode {
        PULSE,   // 脉冲效果
        SPARKLE, // 闪烁效果
        ROTATE   // 旋转效果
    }
    
    // 停止动画
    fun stopAnimation() {
        animationJob?.cancel()
        animationJob = null
    }
    
    // 检查动画是否正在运行
    fun isRunning(): Boolean {
        // False after stopAnimation, and also as soon as a job has been cancelled, even before it
        // finishes.
        return animationJob?.isActive == true
    }
}
