package io.priratia.feedstand.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import io.priratia.feedstand.Settings
import io.priratia.feedstand.data.FeedRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Miniflux and Fever accounts: connect (verify, link, first sync) or disconnect. */
@Composable
fun IntegrationsSection(settings: Settings, repository: FeedRepository) {
    val scope = rememberCoroutineScope()
    // One busy flag and one message for both services: connecting one turns the other off.
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    val run: (suspend () -> String) -> Unit = { action ->
        launchConnect(scope, { busy = it }, { message = it }, action)
    }
    Column(Modifier.padding(horizontal = 16.dp)) {
        SettingsLabel("Miniflux")
        if (settings.mfEnabled) {
            Text("Connected to ${settings.mfServerUrl}", style = MaterialTheme.typography.bodyMedium)
            OutlinedButton(onClick = { run { repository.disableSync(); "Miniflux disconnected." } }, enabled = !busy) {
                Text("Disconnect Miniflux")
            }
        } else {
            var url by rememberSaveable { mutableStateOf(settings.mfServerUrl) }
            var token by rememberSaveable { mutableStateOf("") }
            var keepLocal by rememberSaveable { mutableStateOf(settings.mfKeepLocalOnFirstSync) }
            OutlinedTextField(
                value = url, onValueChange = { url = it }, label = { Text("Server URL") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = token, onValueChange = { token = it }, label = { Text("API token") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
            SettingsSwitch("Keep local read and starred state on first sync", keepLocal) { keepLocal = it }
            Button(
                onClick = { run { "Connected to Miniflux as ${repository.enableSync(url.trim(), token.trim(), keepLocal)}." } },
                enabled = !busy && url.isNotBlank() && token.isNotBlank(),
            ) { Text("Connect to Miniflux") }
        }

        SettingsLabel("Fever")
        if (settings.feverEnabled) {
            Text("Connected to ${settings.feverEndpoint}", style = MaterialTheme.typography.bodyMedium)
            OutlinedButton(onClick = { run { repository.disableFeverSync(); "Fever disconnected." } }, enabled = !busy) {
                Text("Disconnect Fever")
            }
        } else {
            var endpoint by rememberSaveable { mutableStateOf(settings.feverEndpoint) }
            var username by rememberSaveable { mutableStateOf("") }
            var password by rememberSaveable { mutableStateOf("") }
            OutlinedTextField(
                value = endpoint, onValueChange = { endpoint = it }, label = { Text("Fever endpoint") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                modifier = Modifier.fillMaxWidth(),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = username, onValueChange = { username = it }, label = { Text("Username") },
                    singleLine = true, modifier = Modifier.weight(1f),
                )
                OutlinedTextField(
                    value = password, onValueChange = { password = it }, label = { Text("Password") },
                    singleLine = true, visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.weight(1f),
                )
            }
            Button(
                onClick = {
                    run { repository.enableFeverSync(endpoint.trim(), username, password); "Connected to Fever." }
                },
                enabled = !busy && endpoint.isNotBlank() && username.isNotBlank() && password.isNotEmpty(),
                modifier = Modifier.padding(top = 8.dp),
            ) { Text("Connect to Fever") }
        }

        if (busy) Text("Syncing\u2026", style = MaterialTheme.typography.bodyMedium)
        message?.let {
            Text(it, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 8.dp))
        }
    }
}

/** Runs [action] with the busy flag set; its result, or the server's refusal, becomes the message. */
private fun launchConnect(
    scope: CoroutineScope,
    setBusy: (Boolean) -> Unit,
    setMessage: (String?) -> Unit,
    action: suspend () -> String,
) {
    scope.launch {
        setBusy(true)
        setMessage(null)
        try {
            setMessage(action())
        } catch (e: Exception) {
            setMessage("Couldn't connect: ${e.message ?: e.javaClass.simpleName}")
        } finally {
            setBusy(false)
        }
    }
}
