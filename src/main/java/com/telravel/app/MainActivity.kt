/*
 * Starts the app: initialises DebugOnly with the activity, builds one Session on the application
 * context, and hands it to TelravelApp inside TelravelTheme as the whole Compose content.
 */
package com.telravel.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.telravel.app.data.DebugOnly
import com.telravel.app.data.Session
import com.telravel.app.ui.TelravelTheme

/** 启动入口：一个 Session，整个应用壳在 [TelravelApp] 里。 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DebugOnly.init(this)
        val session = Session(applicationContext)
        setContent {
            TelravelTheme {
                TelravelApp(session)
            }
        }
    }
}
