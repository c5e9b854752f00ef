/*
 * Checks that parse and compareTo follow SemVer precedence. Pre-releases sort below the release,
 * numeric identifiers compare as numbers (beta.2 < beta.11), and build metadata is ignored.
 */
package io.heap.gradle.util.semver

import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SemverTest {
    @Test
    fun ordersByPrecedenceAndRejectsWhatIsNotSemver() {
        val ordered = listOf(
            "1.0.0-alpha", "1.0.0-alpha.1", "1.0.0-alpha.beta", "1.0.0-beta.2", "1.0.0-beta.11",
            "1.0.0-rc.1", "1.0.0", "1.2.0", "1.10.0", "2.0.0"
        ).map { requireNotNull(Semver.parse(it)) { it } }
        ordered.zipWithNext().forEach { (lower, higher) -> assertTrue(lower < higher) }
        assertTrue(Semver.parse("1.0.0+build.5")!!.compareTo(Semver.parse("1.0.0")!!) == 0)
        // Each malformed input gives null, and the input itself serves as the assertion message.
        listOf("1.0", "v1.0.0", "01.0.0", "1.0.0-", "1.0.0-01", "unspecified").forEach { assertNull(it, Semver.parse(it)) }
    }
}
