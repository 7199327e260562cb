/*
 * Draws a full-width rounded card showing engine info from SharedCoreStatus and the current
 * session's username, recomposing whenever SharedSessionController publishes a new session or
 * clears it.
 */
package com.obtalor.riderchat.ui.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obtalor.riderchat.shared.SharedCoreStatus
import com.obtalor.riderchat.shared.session.SharedSessionController

@Composable
fun RiderArchitectureStatusCard(modifier: Modifier = Modifier) {
    // collectAsState subscribes to the StateFlow, so updateSession and clearSession calls redraw
    // the session line without any manual refresh.
    val sessionState by SharedSessionController.currentSession.collectAsState()

    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        // A fresh Modifier is used here so the caller's modifier applies only to the outer Card.
        Column(
            modifier = Modifier
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(
                text = SharedCoreStatus.getEngineInfo(),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleSmall
            )
            // A non-null session shows its trimmed username after an @ sign; null, as after
            // clearSession or before any updateSession, shows the waiting label.
            val userText = sessionState?.let { "Aktif Oturum: @${it.username}" } ?: "Oturum Bekleniyor"
            Text(
                text = userText,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
