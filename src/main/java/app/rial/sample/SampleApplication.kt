package app.rial.sample

import android.app.Application
import app.rial.sdk.RialConfig
import app.rial.sdk.RialSDK

/**
 * Sample Application - Demonstrates RIAL SDK integration
 * 
 * Shows how to:
 * - Initialize the SDK in Application.onCreate()
 * - Configure with API key and endpoints
 */
class SampleApplication : Application() {
    
    override fun onCreate() {
        super.onCreate()
        
        // Initialize RIAL SDK
        val config = RialConfig(
            "YOUR_API_KEY",
            // The proof server's base URL; the system property rial.baseUrl points runs at another server.
            System.getProperty("rial.baseUrl", "api-backend.example"),
            true,
            true,
            true
        )
        
        // Called from Application.onCreate so the SDK is set up before any activity uses it.
        RialSDK.initialize(this, config)
    }
}
