package com.dalbemex.hayyatv

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandInTv

@RunWith(RobolectricTestRunner::class)
class LgTvTest {
    private val tv = StandInTv("127.0.0.1", "Test TV").start()
    private val page = Page()

    @After
    fun stop() = tv.stop()

    /**
     * Takes the text between JSON.parse(' and ')) in each evaluated script; a script without that
     * wrapper comes back whole.
     */
    private fun events() = page.scripts.map { it.substringAfter("JSON.parse('").substringBefore("'))") }

    @Test
    fun scanListsTheTv() {
        page.call { page.js.lgScan() }
        assertEquals(listOf("{\"t\":\"scan\",\"tvs\":[{\"ip\":\"127.0.0.1\",\"name\":\"Test TV\"}]}"), events())
    }

    @Test
    fun installUploadsInstallsLaunchesAndReadsTheToken() {
        page.call { page.js.lgInstall("127.0.0.1", tv.passphrase, "Test TV") }
        // A successful install reports these six steps in this order, then a done event carrying
        // the token StandInTv wrote into its preferences file.
        val steps = listOf("key", "connect", "upload", "install", "launch", "token").map { "{\"t\":\"step\",\"step\":\"$it\"}" }
        assertEquals(steps + "{\"t\":\"done\",\"ip\":\"127.0.0.1\",\"name\":\"Test TV\",\"token\":\"${tv.token}\"}", events())
        assertTrue(LgTv.APP_ID in tv.installed)
    }

    @Test
    fun installErrorsNameTheStep() {
        page.call { page.js.lgInstall("127.0.0.1", "WRONG1", "Test TV") }
        assertTrue(events().last(), events().last().startsWith("{\"t\":\"error\",\"step\":\"pass\""))
        page.call { page.js.lgInstall("127.0.0.2", tv.passphrase, "Test TV") }
        assertTrue(events().last(), events().last().startsWith("{\"t\":\"error\",\"step\":\"keyserver\""))
    }
}
