package com.velreria.tvagent

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Uygulamayı ev sahibinde (Robolectric) başlatır: bulut taklidi açılır, MainActivity TV
 * başlatıcısının niyetiyle açılır ve ekranın yazdıkları basılır (README: mvn -B -q test -Dtest=Baslat).
 */
@RunWith(RobolectricTestRunner::class)
class Baslat : Ortak() {
    @Test fun calistir() {
        val u = RuntimeEnvironment.getApplication()
        val a = ac(u.packageManager.getLeanbackLaunchIntentForPackage(u.packageName)!!)
        bekle(1000) { ekran(a).contains(a.getString(R.string.st_last, "—")) }
        println("\n" + ekran(a) + "\n")
    }
}
