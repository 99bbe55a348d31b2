/*
 * Brand colors as fully opaque ARGB hex values, used by the light and dark color schemes.
 */
package com.example.helipass.ui.theme

import androidx.compose.ui.graphics.Color

val HeliEmerald = Color(0xFF1C7552)
val HeliEmeraldDark = Color(0xFF155840)
val HeliNavy = Color(0xFF12162D)
val HeliCream = Color(0xFFF4F1EA)
val HeliCreamDark = Color(0xFFE7E2D4)
val HeliInk = Color(0xFF1A1F36)
val HeliInkMuted = Color(0xFF5A607A)
