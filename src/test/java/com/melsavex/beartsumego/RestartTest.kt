/*
 * Checks that a stamp record written through RealmHelper is read back after a simulated restart:
 * the database file's text is copied into a fresh directory, and Realm is re-initialised with a
 * context whose filesDir points there.
 */
package com.melsavex.beartsumego

import android.content.ContextWrapper
import com.melsavex.beartsumego.helper.RealmHelper
import com.melsavex.beartsumego.model.StampRecord
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.Date

/** The data outlives the process: a restart reads the database file again. */
@RunWith(RobolectricTestRunner::class)
class RestartTest {

    private val app = RuntimeEnvironment.getApplication()

    /** A new process on a device whose database file holds [text]. */
    private fun restart(text: String) {
        // A new directory is needed because Realm keeps one store per canonical file path, so
        // reopening the same default.realm would return the cached store without reading the file
        // again.
        val dir = File(app.cacheDir, "restarted").apply { mkdirs() }
        File(dir, "default.realm").writeText(text)
        val device = object : ContextWrapper(app) {
            override fun getFilesDir() = dir
        }
        Realm.init(device)
    }

    @Test
    fun storedDataIsReadAfterARestart() {
        Realm.init(app)
        RealmHelper.copyDbFile(app)
        RealmHelper.addStampRecord(StampRecord(id = 1, date = Date(), image = "stamp_good_b", correctRate = 66.7, correctNumTodays = 2))
        val file = File(app.filesDir, "default.realm").readText()

        restart(file)
        // Both lookups use today's date, which matches the record added above.
        assertEquals(2, RealmHelper.getStampRecord(Date())!!.correctNumTodays)
        assertEquals("stamp_good_b", RealmHelper.getStampRecord(Date())!!.image)
        assertEquals(listOf(1, 2, 3, 4, 5, 7, 8, 9), RealmHelper.getAllBooks().map { it.id })
    }
}
