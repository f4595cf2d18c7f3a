package fr.lorverio.qthdriver.core

import fr.lorverio.qthdriver.utils.cardlib.Validation
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ValidationTest {
    @Test
    fun paymentFormChecks() {
        assertTrue(Validation.isNotEmpty("Jean Dupont"))
        assertFalse(Validation.isNotEmpty("   "))
        assertTrue(Validation.isEmailValide("jean@example.com"))
        assertFalse(Validation.isEmailValide("jean@"))
        assertFalse(Validation.isEmailValide("jean example.com"))
    }
}
