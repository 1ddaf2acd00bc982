/*
 * Shows the splash screen, counts launches, starts the mobile ads SDK and, after two seconds,
 * routes to the next screen based on stored flags. On a first start it opens the hints and stays
 * in the back stack. When KEY_ID_FIRST_START is set it opens the main screen with a shared-logo
 * transition and clears the flag. Otherwise it opens the connected screen and finishes.
 */
package app.jalnetec.tunnellight.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityOptionsCompat
import androidx.core.view.ViewCompat
import app.jalnetec.tunnellight.App
import app.jalnetec.tunnellight.R
import app.jalnetec.tunnellight.activities.hints.HintActivity
import app.jalnetec.tunnellight.constants.KEY_COUNT_START_APP
import app.jalnetec.tunnellight.sharedpreferences.SharedPreferencesHelper
import com.google.android.gms.ads.MobileAds
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.android.synthetic.main.activity_splash.*

class ActivitySplash: AppCompatActivity() {

    // Read when the activity object is built, before onCreate, so the preferences helper must
    // already be usable by then.
    private val isNotFirstStart = SharedPreferencesHelper.getTryBoolean(App.IS_NOT_FIRST_START_KEY)
    companion object{
        const val KEY_ID_FIRST_START = "key_id_first_start"
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        MobileAds.initialize(this) {}

        initCountStartApp()

        if (isNotFirstStart) {
            if(SharedPreferencesHelper.getBoolean(KEY_ID_FIRST_START)){
                finishSplashActivity()
                // Cleared at once while the launch waits two seconds, so later starts take the
                // connected-screen path.
                SharedPreferencesHelper.setBoolean(KEY_ID_FIRST_START, false)
            } else {
                Handler().postDelayed({
                    val intent = Intent(this, ActivityConnected::class.java)
                    startActivity(intent)
                    finish()
                }, 2000)
            }
        } else {
            Handler().postDelayed({
                val intent = Intent(this, HintActivity::class.java)
                startActivity(intent)
            }, 2000)
        }
    }

    private fun initCountStartApp(){
        // Runs on every onCreate, so a recreated splash, for example after rotation, counts again.
        SharedPreferencesHelper.setInt(KEY_COUNT_START_APP, SharedPreferencesHelper.getInt(KEY_COUNT_START_APP) + 1)
    }

    private fun finishSplashActivity() {
        Handler().postDelayed({
            // If the logo has no transition name, options stay null and the launch is plain.
            val options = ViewCompat.getTransitionName(imageLogo)?.let {
                ActivityOptionsCompat.makeSceneTransitionAnimation(
                    this,
                    imageLogo,
                    it
                )
            }
            try {
                startActivity(
                    ActivityMain.newIntent(this@ActivitySplash),
                    options?.toBundle()
                )
            } catch (thr: Throwable) {
                thr.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(thr)
                startActivity(ActivityMain.newIntent(this@ActivitySplash))
            }

            finishDelayed()

        }, 2000)
    }

    private fun finishDelayed() {
        Handler().postDelayed({
            // Waits a further second, then finishes after the shared-element transition instead of
            // cutting it off.
            supportFinishAfterTransition()
        }, 1000)
    }
}
