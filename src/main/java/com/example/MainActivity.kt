package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ui.navigation.NexCloneAppHost
import com.example.ui.theme.NexCloneTheme
import com.example.viewmodel.NexCloneViewModel

class MainActivity : ComponentActivity() {
    private val viewModel: NexCloneViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        viewModel.initializeConsentAndAds(this)
        setContent {
            val settings by viewModel.settings.collectAsStateWithLifecycle()
            NexCloneTheme(themeMode = settings.themeMode) {
                NexCloneAppHost(viewModel)
            }
        }
    }
}
