/*
 * Holds the main screen's fixed UI pieces as composable lambdas: the title, button labels, the
 * logo and the About heading and body. Each is created once as a property, so every caller passes
 * the same instance rather than building a new lambda. The ones typed with a RowScope receiver can
 * only be invoked inside a RowScope, such as a Material button's content slot. The pieces share no
 * state and need no particular call order.
 */
package com.example.helipass

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Shared composable lambdas used by the main activity's UI.
 */
object ComposableSingletonsMainActivity {

    val appTitle: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.app_name),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleLarge,
        )
    }

    /**
     * Unlike the other labels, this one sets the secondary color and medium weight itself instead
     * of inheriting the button's content color.
     */
    val aboutButtonText: @Composable RowScope.() -> Unit = {
        Text(
            "About",
            color = MaterialTheme.colorScheme.secondary,
            fontWeight = FontWeight.Medium,
        )
    }

    /**
     * Color.Unspecified turns off tinting, so the drawable keeps its own colors. The aspect ratio
     * makes the height follow the full width: at 321dp wide, the height is 321 / 2.140072, about
     * 150dp. The padding is applied after that sizing.
     */
    val heliLogo: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.heli_logo),
            contentDescription = "Heli logo",
            modifier =
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(2.140072f)
                    .padding(horizontal = 20.dp, vertical = 16.dp),
            tint = Color.Unspecified,
        )
    }

    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * This has the same text as programAnotherTagText; it is kept as a separate instance.
     */
    val programAnotherTagOutlined: @Composable RowScope.() -> Unit = {
        Text("Program another tag")
    }

    val programAnotherTagText: @Composable RowScope.() -> Unit = {
        Text("Program another tag")
    }

    val closeButtonText: @Composable RowScope.() -> Unit = {
        Text("Close")
    }

    val aboutRow: @Composable () -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null contentDescription leaves the icon unannounced, so screen readers rely on the
            // "About" text next to it. With a 24dp height, the aspect ratio gives a width of about
            // 51.4dp.
            Icon(
                painterResource(R.drawable.heli_logo),
                contentDescription = null,
                modifier = Modifier
                    .height(24.dp)
                    .aspectRatio(2.140072f),
                tint = Color.Unspecified,
            )
            // Puts an 8dp gap between the logo and the heading.
            Spacer(modifier = Modifier.size(8.dp))
            Text("About", fontWeight = FontWeight.SemiBold)
        }
    }

    val aboutBody: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.about_body),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
