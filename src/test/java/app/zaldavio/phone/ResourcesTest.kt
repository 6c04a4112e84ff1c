package app.zaldavio.phone

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.ui.res.stringResource
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

class StringActivity : ComponentActivity() {
    var shown: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { stringResource(R.string.app_name).also { shown = it; Text(it) } }
    }
}

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun composeActivityShowsTheAppsOwnString() {
        val activity = Robolectric.buildActivity(StringActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        assertEquals(activity.getString(R.string.app_name), activity.shown)
        assertEquals("Zaldavio", activity.shown)
    }
}
