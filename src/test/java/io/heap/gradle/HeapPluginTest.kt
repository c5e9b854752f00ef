/*
 * Builds throwaway app projects with ExampleBuild and checks the plugin end to end. The plugin
 * needs the application plugin and reads the log level property, merges ext values by priority,
 * and rejects bad values. It picks specs by the resolved SDK version unless custom specs are
 * given, and records each variant's SDK version when packaging.
 */
package io.heap.gradle

import io.heap.gradle.build.BuildtimeDataProtos.AppData
import io.heap.gradle.build.InstrumentationSpecProtos.InstrumentationSpecList
import io.heap.gradle.example.APP_DATA_ENTRY
import io.heap.gradle.example.CLASS_MAPPINGS_ENTRY
import io.heap.gradle.example.ExampleBuild
import io.heap.gradle.example.LEGACY_SDK
import io.heap.gradle.example.NEW_SDK
import io.heap.gradle.util.HeapGradleException
import io.heap.gradle.util.HeapLogger
import io.heap.gradle.util.LogLevel
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class HeapPluginTest {
    /**
     * Helpers shared by the tests; scripts from appScript read heapExampleRepository, which
     * ExampleBuild sets before applying them.
     */
    companion object {
        /** A build script that applies both plugins, with [android] in its android block. */
        fun appScript(android: String, dependencies: String = "", beforeAndroid: String = "") = """
            apply plugin: 'com.android.application'
            apply plugin: 'io.heap.gradle'
            repositories { maven { url = heapExampleRepository } }
            $beforeAndroid
            android {
                namespace 'com.example.test'
                compileSdk 33
                $android
            }
            dependencies { $dependencies }
        """.trimIndent()

        /** Asserts that [block] fails with a HeapGradleException whose message holds [message]. */
        fun assertHeapGradleException(message: String, block: () -> Unit) {
            try {
                block()
            } catch (e: Exception) {
                // The exception can arrive wrapped in other exceptions, so the cause chain is
                // walked for the first HeapGradleException.
                val heapException = generateSequence<Throwable>(e) { it.cause }.firstOrNull { it is HeapGradleException }
                assertNotNull("No HeapGradleException in $e", heapException)
                assertTrue(heapException!!.message, heapException.message!!.contains(message))
                // Only Exception is caught, so assertion errors from block or from these asserts
                // propagate; fail runs only when block throws nothing.
                return
            }
            fail("No exception")
        }
    }

    @Test
    fun applyingNeedsTheAndroidApplicationPluginAndSetsTheLogLevel() {
        assertHeapGradleException("only supports Android application projects") {
            ExampleBuild("apply plugin: 'io.heap.gradle'")
        }
        // heap.logging is set before the project applies the plugin, and it is cleared in finally
        // so that it can't leak into other tests.
        System.setProperty("heap.logging", "DEBUG")
        try {
            ExampleBuild(appScript(""))
            assertEquals(LogLevel.DEBUG, HeapLogger.logLevel)
        } finally {
            System.clearProperty("heap.logging")
        }
    }

    @Test
    fun extValuesMergeByBuildTypeThenFlavorPriorityThenDefaultConfig() {
        // Traced: the log level is info in defaultConfig, debug in free (tier) and trace in play
        // (store). Tier is declared first, so free wins with debug, while release's baseUri beats
        // free's.
        val build = ExampleBuild(appScript("""
            defaultConfig { ext.heapEnvId = 'env'; ext._heapLogLevel = 'info'; ext.heapCaptureAndroidId = true }
            flavorDimensions 'tier', 'store'
            productFlavors {
                free { dimension 'tier'; ext._heapLogLevel = 'debug'; ext._heapBaseUri = 'https://free/' }
                play { dimension 'store'; ext._heapLogLevel = 'trace'; ext.heapDisableTextCapture = true }
            }
            buildTypes { release { ext._heapBaseUri = 'https://release/'; ext.heapEnabled = false } }
        """))
        build.evaluate()
        // Variant names join the flavors in dimension order, then the build type.
        val config = build.configs.getValue("freePlayRelease")
        // Values set only in lower-priority containers survive the merge: envId and
        // captureAndroidId from defaultConfig, and disableTextCapture from play.
        assertEquals("env", config.envId)
        assertEquals(true, config.captureAndroidId)
        assertEquals("debug", config.logLevel)
        assertTrue(config.disableTextCapture)
        assertEquals("https://release/", config.baseUri)
        assertFalse(config.enabled)
        // heapEnabled false is set only on release, so the debug variant stays enabled.
        assertTrue(build.configs.getValue("freePlayDebug").enabled)
    }

    @Test
    fun wronglyTypedValuesAndAutoInitWithoutEnvIdAreRejected() {
        // A String where a Boolean is expected fails at evaluation, with the container path in the
        // message.
        assertHeapGradleException("Expected defaultConfig.ext.heapEnabled to be a Boolean") {
            ExampleBuild(appScript("defaultConfig { ext.heapEnabled = 'yes' }")).evaluate()
        }
        assertHeapGradleException("In release: heapAutoInit requires heapEnvId to be set") {
            ExampleBuild(appScript("""
                defaultConfig { ext.heapEnvId = 'env' }
                buildTypes { release { ext.heapAutoInit = true } }
            """)).evaluate()
        }
    }

    @Test
    fun resolvedSdkPicksItsBundledSpecsByVersionUnlessCustomSpecsAreSet() {
        // The custom spec file, in protobuf text format, holds only a class prefix blocklist. The
        // custom variant's specs must therefore equal a list with that one entry.
        val customSpecs = Files.createTempFile("custom", ".pbtxt").toFile()
        customSpecs.writeText("class_prefix_blocklist: \"com.example.\"")
        // The custom flavor passes the file path in a buildConfigField, which needs the
        // buildConfig build feature.
        val build = ExampleBuild(appScript("""
            buildFeatures { buildConfig true }
            flavorDimensions 'sdk'
            productFlavors {
                legacy { dimension 'sdk' }
                both { dimension 'sdk' }
                custom {
                    dimension 'sdk'
                    buildConfigField 'String', 'heap_custom_instrumentation_specs', '"${customSpecs.path}"'
                }
            }
        """, """
            implementation '$LEGACY_SDK:1.0.0'
            bothImplementation '$NEW_SDK:0.1.0'
        """))
        // The SDKs are published before evaluation so that the variants' runtime classpaths can
        // resolve both from the local repository.
        build.publishSdk(LEGACY_SDK, "1.0.0")
        build.publishSdk(NEW_SDK, "0.1.0")
        build.evaluate()
        // Each variant's specs are read only after its runtime classpath is resolved.
        listOf("legacyDebug", "bothDebug", "customDebug").forEach { build.resolve(it) }

        // The legacy SDK at 1.0.0 gets its onClick hook, not the onItemClick hook of 1.10.0.
        val legacy = build.specs.getValue("legacyDebug").specs
        assertEquals(listOf("com/heapanalytics/android/internal/HeapInternal.onClick"), legacy.specsList.map { "${it.hook.owner}.${it.hook.name}" })
        assertEquals(1, legacy.replacementsCount)
        assertEquals(listOf("com.heapanalytics.android."), legacy.classPrefixBlocklistList)
        // Declared beside the legacy SDK, the new SDK wins.
        assertEquals(listOf("io.heap.autocapture."), build.specs.getValue("bothDebug").specs.classPrefixBlocklistList)
        assertEquals(
            InstrumentationSpecList.newBuilder().addClassPrefixBlocklist("com.example.").build(),
            build.specs.getValue("customDebug").specs
        )
    }

    @Test
    fun eachVariantGetsItsOwnSdkVersionAndAMissingMappingFileAddsNoEntry() {
        // free and paid depend on different versions of the same SDK, so each variant resolves its
        // own.
        val build = ExampleBuild(appScript("""
            flavorDimensions 'tier'
            productFlavors { free { dimension 'tier' }; paid { dimension 'tier' } }
            buildTypes { release { minifyEnabled true } }
        """, """
            freeImplementation '$NEW_SDK:0.1.0'
            paidImplementation '$NEW_SDK:0.2.0'
        """))
        build.publishSdk(NEW_SDK, "0.1.0")
        build.publishSdk(NEW_SDK, "0.2.0")
        build.evaluate()
        val freeJars = build.resolve("freeRelease")
        val paidJars = build.resolve("paidRelease")
        // With no mapping file nothing is copied, so the class mappings entry is expected to be
        // absent even though release is minified.
        val free = build.packageVariant("freeRelease", freeJars, null)
        // The packaged libraryVersion follows the SDK version resolved for that variant: 0.1.0 for
        // free and 0.2.0 for paid.
        assertEquals("0.1.0", AppData.parseFrom(free.getValue(APP_DATA_ENTRY)).libraryVersion)
        assertFalse(CLASS_MAPPINGS_ENTRY in free)
        val paid = build.packageVariant("paidRelease", paidJars, null)
        assertEquals("0.2.0", AppData.parseFrom(paid.getValue(APP_DATA_ENTRY)).libraryVersion)
    }
}
