/*
 * Shows the main layout and passes deeplinks to MainViewModel. The data string of a VIEW intent is
 * passed on at first creation and again with each new intent.
 */
package dalrenia.dgis.ru.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import dalrenia.dgis.ru.databinding.ActivityMainBinding
import dalrenia.dgis.ru.utils.makeNavigationBarTransparent
import org.koin.androidx.viewmodel.ext.android.viewModel

class MainActivity : AppCompatActivity() {

    private val viewModel: MainViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.makeNavigationBarTransparent()
        setContentView(ActivityMainBinding.inflate(layoutInflater).root)
        // A recreated activity keeps its starting intent, whose link was already handled.
        if (savedInstanceState == null) {
            handleDeeplink(intent)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without setIntent, later getIntent calls would still return the intent the activity
        // started with.
        setIntent(intent)
        handleDeeplink(intent)
    }

    private fun handleDeeplink(intent: Intent?) {
        // Only VIEW intents carry links, so a launcher MAIN intent passes nothing on.
        if (intent?.action == Intent.ACTION_VIEW) {
            viewModel.openDeeplink(intent.dataString)
        }
    }
}
