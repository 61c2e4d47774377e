/*
 * Checks that withAppLanguage gives a Context whose getString picks the string for that language
 * and fills its two integer arguments in order.
 */
package com.drataza.shinpdfreader.core.i18n

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.drataza.shinpdfreader.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's strings resolve by their R.java ids, per language, with their arguments filled. */
@RunWith(RobolectricTestRunner::class)
class AppResourcesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun stringResolvesByItsIdInTheDefaultLanguageAndInEnglish() {
        val chinese = context.withAppLanguage(AppLanguage.ZH_HANS)
        val english = context.withAppLanguage(AppLanguage.ENGLISH)

        // The same resource id with arguments 3 and 1 must format as the Chinese text here and the
        // English text below.
        assertEquals(
            "上传完成：上传 3 个，跳过 1 个",
            chinese.getString(R.string.home_webdav_upload_done, 3, 1)
        )
        assertEquals(
            "Upload done: 3 uploaded, 1 skipped",
            english.getString(R.string.home_webdav_upload_done, 3, 1)
        )
    }
}
