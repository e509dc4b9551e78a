/*
 * Checks CombinedContext's lookup, fold, printing, minusKey and order-free equality with three
 * elements whose keys are distinct instances. It also exercises ApiCompat's Bundle and
 * PackageManager wrappers against Robolectric's real application package, and the hex and digit
 * helpers in Ext.kt with worked values.
 */
package app

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import app.compat.ApiCompat
import app.coroutine.context.CombinedContext
import app.coroutine.context.ContextElement
import com.elralin.app.utils.toDigitByteArray
import com.elralin.app.utils.toHex
import com.elralin.app.utils.toHexString
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The coroutine context classes, ApiCompat's wrappers and the utils in Ext.kt. */
@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    /**
     * The private Key class has no equals, so keys compare by identity. Each Named builds its own
     * Key(), which gives a, b and c different keys, and a fresh Key() matches none of them.
     */
    private class Key : CoroutineContext.Key<Named>
    private class Named(private val name: String) : ContextElement(Key()) {
        override fun toString() = name
    }

    private val a = Named("a")
    private val b = Named("b")
    private val c = Named("c")
    /**
     * c is outermost and a innermost, yet printing gives [a, b, c], so fold and toString visit the
     * innermost element first.
     */
    private val abc = CombinedContext(c, CombinedContext(b, a))

    @Test
    fun combinedContextFindsFoldsAndPrintsItsElements() {
        for (element in listOf(a, b, c)) assertSame(element, abc[element.key])
        assertNull(abc[Key()])
        // fold visits a, then b, then c: "" + a + b + c gives "abc".
        assertEquals("abc", abc.fold("") { acc, element -> acc + element })
        assertEquals("[a, b, c]", abc.toString())
    }

    @Test
    fun minusKeyRemovesOneElement() {
        assertEquals("[a, c]", abc.minusKey(b.key).toString())
        // Removing one element of a pair returns the remaining element itself, not a one-element
        // context.
        assertSame(b, CombinedContext(b, a).minusKey(a.key))
        assertSame(a, CombinedContext(b, a).minusKey(b.key))
        assertSame(abc, abc.minusKey(Key()))
        // An element from outside this package leaves the standard library's empty context.
        assertSame(b, CombinedContext(b, CoroutineName("outside")).minusKey(CoroutineName))
    }

    @Test
    fun chainsWithTheSameElementsAreEqualInAnyOrder() {
        val cba = CombinedContext(a, CombinedContext(b, c))
        assertEquals(abc, cba)
        assertEquals(abc.hashCode(), cba.hashCode())
        // Named("a") prints the same as a but carries a fresh key and is a different element, so
        // the chains differ.
        assertNotEquals(abc, CombinedContext(c, CombinedContext(b, Named("a"))))
        // A chain that lacks one element is unequal, even though every element it has is in abc.
        assertNotEquals(abc, CombinedContext(b, a))
    }

    @Test
    fun apiCompatReadsSelectedItemsAndChecksPackages() {
        val items = arrayListOf(Intent("one"), Intent("two"))
        val bundle = Bundle().apply { putParcelableArrayList("selectedItems", items) }
        val read = ApiCompat.getSelectedItems(bundle).map { (it as Intent).action }
        assertEquals(listOf("one", "two"), read)
        // A Bundle without the key gives null, not an empty list.
        assertNull(ApiCompat.getSelectedItems(Bundle()))

        val context = RuntimeEnvironment.getApplication()
        val pm = context.packageManager
        // The app's own package resolves without throwing. Only the missing name below throws
        // NameNotFoundException.
        ApiCompat.getPackageInfoOrThrow(pm, context.packageName, ApiCompat.getPackageInfoFlags())
        assertThrows(PackageManager.NameNotFoundException::class.java) {
            ApiCompat.getPackageInfoOrThrow(pm, "com.example.missing", ApiCompat.getPackageInfoFlags())
        }
    }

    @Test
    fun extFormatsHexAndReadsDigits() {
        val bytes = byteArrayOf(0x0A, 0xFF.toByte(), 0x00)
        assertEquals("0AFF00", bytes.toHex())
        assertEquals("0aff00", bytes.toHexString())
        // Shorts print as four lowercase digits: 26 is 0x001a. -1 is 0xffff in 16-bit two's
        // complement.
        assertEquals("001a", toHexString(26.toShort()))
        assertEquals("ffff", toHexString((-1).toShort()))
        // Each character becomes its digit value, not its character code ('4' becomes 4). A
        // non-digit throws.
        assertArrayEquals(byteArrayOf(4, 0, 7), "407".toDigitByteArray())
        assertThrows(IllegalArgumentException::class.java) { "4a7".toDigitByteArray() }
    }
}
