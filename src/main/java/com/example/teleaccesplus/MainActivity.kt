package com.example.teleaccesplus

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The activity does no setup of its own beyond hosting TeleAccesPlusApp.
        setContent {
            TeleAccesPlusApp()
        }
    }
}
