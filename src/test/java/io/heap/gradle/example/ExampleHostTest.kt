/*
 * Drives the example app's Gradle build through ExampleBuild to check what the plugin writes and
 * what it refuses. Each test follows the same order: it optionally publishes a fake client SDK,
 * evaluates the project, resolves a variant, and then either packages that variant or inspects
 * what resolution registered. The first test reads the packaged entries back as a map from entry
 * name to bytes and compares the AppData protobuf and class mappings for the free and paid
 * flavors. The second shows that with no SDK nothing is registered, and that an SDK substituted by
 * a project without a version fails resolution.
 */
package io.heap.gradle.example

import com.android.build.gradle.internal.component.ComponentCreationConfig
import com.google.protobuf.BoolValue
import com.google.protobuf.DoubleValue
import com.google.protobuf.StringValue
import io.heap.gradle.HeapPluginTest.Companion.appScript
import io.heap.gradle.HeapPluginTest.Companion.assertHeapGradleException
import io.heap.gradle.build.BuildtimeDataProtos.AppData
import io.heap.gradle.build.BuildtimeDataProtos.LogLevel
import java.io.File
import java.util.jar.JarFile
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ExampleHostTest {
    @Test
    fun packagingWritesTheMergedConfigAndClassMappingsIntoTheJar() {
        // The heapSdkVersion property given to the script matches the version published on the
        // next line, so the resolved client library version is 0.2.0.
        val build = ExampleBuild(File("example/build.gradle").readText(), mapOf("heapSdkVersion" to "0.2.0"))
        build.publishSdk(NEW_SDK, "0.2.0")
        build.evaluate()
        val mapping = File("example/mapping.txt")
        val free = build.packageVariant("freeRelease", build.resolve("freeRelease"), mapping)
        // Holds the fields both flavors share; the paid check at the end builds on it directly.
        val expected = AppData.newBuilder()
            .setPluginApplied(true)
            .setExtPropEnabled(true)
            .setBuildConfigPackageName("com.example.heapapp")
            .setLibraryVersion("0.2.0")
            .setCaptureAndroidId(BoolValue.of(false))
            .setCaptureAdvertiserId(true)
            .setAutoInitEnabled(true)
        // clone() keeps the free-only fields (environment id, base URI, log level, upload
        // interval) out of the shared builder that the paid check reuses.
        assertEquals(
            expected.clone()
                .setAutoInitEnvId(StringValue.of("1234567890"))
                .setBaseUri(StringValue.of("https://heap.example.com/"))
                .setLogLevel(LogLevel.DEBUG)
                .setUploadInterval(DoubleValue.of(30.0))
                .build(),
            AppData.parseFrom(free.getValue(APP_DATA_ENTRY))
        )
        // Only mapping lines ending in ':' are kept, which in the R8/ProGuard format are the class
        // lines, each ending in a newline; member lines such as "    void f() -> a" are dropped.
        assertEquals(
            mapping.readLines().filter { it.endsWith(":") }.joinToString("") { "$it\n" },
            free.getValue(CLASS_MAPPINGS_ENTRY).decodeToString()
        )
        // The input JAR's manifest is kept, written once.
        assertTrue(JarFile.MANIFEST_NAME in free)
        // The paid flavor turns auto-init off, so its environment id, base URI, log level and
        // upload interval stay out.
        val paid = build.packageVariant("paidRelease", build.resolve("paidRelease"), mapping)
        assertEquals(
            expected.setCaptureAdvertiserId(false).setAutoInitEnabled(false).setDisableTextCapture(true).build(),
            AppData.parseFrom(paid.getValue(APP_DATA_ENTRY))
        )
    }

    @Test
    fun withoutAClientSdkNothingIsInstrumentedAndASubstitutedProjectNeedsAVersion() {
        // No SDK dependency is declared here, so resolution has no client version to match specs
        // against.
        val noSdk = ExampleBuild(appScript(""))
        noSdk.evaluate()
        noSdk.resolve("release")
        // The cast reaches into AGP's internal component config to read the registered class
        // visitors.
        val instrumentation = (noSdk.variants.getValue("release") as ComponentCreationConfig).instrumentationCreationConfig!!
        assertTrue(instrumentation.registeredProjectClassesVisitors.isEmpty())
        assertTrue(noSdk.specs.isEmpty())

        // The substitution is set in afterEvaluate, so the published coordinate is swapped for the
        // :sdk project only when configurations resolve.
        val substituted = ExampleBuild(appScript("", "implementation '$NEW_SDK:0.1.0'", """
            afterEvaluate {
                configurations.all {
                    resolutionStrategy.dependencySubstitution { substitute module('$NEW_SDK') using project(':sdk') }
                }
            }
        """))
        // The child project exists only as a substitution target; it applies java-library and sets
        // no version.
        ProjectBuilder.builder().withName("sdk").withParent(substituted.project).build().pluginManager.apply("java-library")
        substituted.evaluate()
        assertHeapGradleException("Failed to retrieve a string version property for :sdk") {
            substituted.resolve("release")
        }
    }
}
