/*
 * Parses a version with one anchored regex into three numeric core parts and its dot-split
 * pre-release identifiers, then orders versions part by part.
 */
package io.heap.gradle.util.semver

import java.math.BigInteger

/**
 * A semantic version (https://semver.org), ordered by its precedence: build metadata is ignored,
 * and a pre-release sorts before its release.
 */
class Semver private constructor(
    private val core: List<BigInteger>,
    private val preRelease: List<String>
) : Comparable<Semver> {

    override fun compareTo(other: Semver): Int {
        // Core parts are BigIntegers, so long numbers can't overflow; both cores have three parts,
        // so zip compares them all.
        core.zip(other.core).forEach { (mine, theirs) ->
            mine.compareTo(theirs).let { if (it != 0) return it }
        }
        // For example, 1.0.0-alpha sorts below 1.0.0, which has no pre-release.
        if (preRelease.isEmpty() != other.preRelease.isEmpty()) {
            return if (preRelease.isEmpty()) 1 else -1
        }
        preRelease.zip(other.preRelease).forEach { (mine, theirs) ->
            comparePreReleaseIdentifiers(mine, theirs).let { if (it != 0) return it }
        }
        // When the leading identifiers are equal, the longer list wins: 1.0.0-alpha <
        // 1.0.0-alpha.1.
        return preRelease.size.compareTo(other.preRelease.size)
    }

    companion object {
        private const val IDENTIFIER = "(?:0|[1-9]\\d*|\\d*[a-zA-Z-][0-9a-zA-Z-]*)"
        private val PATTERN = Regex(
            "(0|[1-9]\\d*)\\.(0|[1-9]\\d*)\\.(0|[1-9]\\d*)" +
                    "(?:-($IDENTIFIER(?:\\.$IDENTIFIER)*))?(?:\\+[0-9a-zA-Z-]+(?:\\.[0-9a-zA-Z-]+)*)?"
        )

        /**
         * Returns the version that [version] spells, or null when it is not a semantic version.
         */
        fun parse(version: String): Semver? {
            val match = PATTERN.matchEntire(version) ?: return null
            // The pre-release group is empty when absent. Build metadata is matched but not
            // captured, so it never affects order.
            val (major, minor, patch, preRelease) = match.destructured
            return Semver(
                listOf(major, minor, patch).map { it.toBigInteger() },
                if (preRelease.isEmpty()) emptyList() else preRelease.split(".")
            )
        }

        /**
         * Numeric identifiers compare numerically and sort before alphanumeric ones, which
         * compare in ASCII order.
         */
        private fun comparePreReleaseIdentifiers(mine: String, theirs: String): Int {
            // The regex bars leading zeros, so an identifier of digits only is numeric: 2 < 11
            // here, though "11" < "2" in ASCII.
            val myNumber = mine.toBigIntegerOrNull()
            val theirNumber = theirs.toBigIntegerOrNull()
            return when {
                myNumber != null && theirNumber != null -> myNumber.compareTo(theirNumber)
                myNumber != null -> -1
                theirNumber != null -> 1
                else -> mine.compareTo(theirs)
            }
        }
    }
}
