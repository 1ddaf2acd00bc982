package app.jalnetec.tunnellight.activities.hints

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import app.jalnetec.tunnellight.App
import app.jalnetec.tunnellight.R
import app.jalnetec.tunnellight.activities.ActivitySplash
import app.jalnetec.tunnellight.sharedpreferences.SharedPreferencesHelper

/**
 * First-start hints. The button records that the first start is done and hands back to the
 * splash, whose routing opens the next screen.
 */
class HintActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hint)
        findViewById<Button>(R.id.buttonContinue).setOnClickListener {
            SharedPreferencesHelper.setBoolean(App.IS_NOT_FIRST_START_KEY, true)
            startActivity(
                Intent(this, ActivitySplash::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
        }
    }
}
