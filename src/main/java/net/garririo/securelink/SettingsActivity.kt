/*
 * Lets the user edit the VPN server host. The field is prefilled from the same preference file and
 * key that the VPN service reads, and the save button writes it back and closes the screen.
 */
package net.garririo.securelink

import android.content.SharedPreferences
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity

class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        val serverAddress: EditText = findViewById(R.id.serverAddress)
        val saveButton: Button = findViewById(R.id.saveButton)
        val sharedPreferences: SharedPreferences = getSharedPreferences("VPN_Prefs", MODE_PRIVATE)

        serverAddress.setText(sharedPreferences.getString("server", "vpn.example"))

        saveButton.setOnClickListener {
            val editor = sharedPreferences.edit()
            // apply saves asynchronously. The service picks up the new host only when it next
            // opens its UDP channel.
            editor.putString("server", serverAddress.text.toString())
            editor.apply()
            finish()
        }
    }
}
