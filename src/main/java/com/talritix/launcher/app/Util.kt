package com.talritix.launcher.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.StateFlow

/** Collect a [StateFlow] as Compose state, cancelling collection when the UI goes away. */
@Composable
fun <T> StateFlow<T>.collectAsStateLifecycle(): State<T> =
    collectAsStateWithLifecycle()
