/*
 * Checks which app methods end up calling SDK hooks once the example app's classes are
 * instrumented for a variant. Sources are compiled against android.jar, the example build is
 * evaluated with a published client SDK, and the resolved variant's specs are applied. hookCalls
 * then reports each call as "owner.method -> hookClass.hook".
 */
package io.heap.gradle.instrumentation.inspector

import io.heap.gradle.example.ExampleBuild
import io.heap.gradle.example.NEW_SDK
import io.heap.gradle.example.androidJar
import io.heap.gradle.example.compileJava
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test

class ClassInspectorsTest {
    /**
     * JUnit 4 makes a new instance per test method, so the example sources are compiled again for
     * each test.
     */
    private val appClasses = compileJava(File("example/src"), listOf(androidJar))

    /** The example's build with the new client SDK at [sdkVersion], evaluated. */
    private fun exampleBuild(sdkVersion: String) =
        ExampleBuild(File("example/build.gradle").readText(), mapOf("heapSdkVersion" to sdkVersion)).apply {
            // The published SDK version matches heapSdkVersion, so the specs the variant resolves
            // are limited by sdkVersion.
            publishSdk(NEW_SDK, sdkVersion)
            evaluate()
        }

    private fun ExampleBuild.hookCallsAfterInstrumenting(variantName: String) =
        hookCalls(variantName, instrument(variantName, appClasses, resolve(variantName)))

    @Test
    fun appClassesCallTheHooksAndTheSdksOwnClassesDoNot() {
        val hooks = "io/heap/autocapture/view/ViewAutocaptureHooks"
        // The class "lambda$bind$0" is the name javac gives a lambda body inside bind, so the
        // click hook lands in the lambda rather than in bind itself.
        assertEquals(
            listOf(
                "com/example/heapapp/CheckoutScreen.bind -> $hooks.loadUrl",
                "com/example/heapapp/CheckoutScreen.lambda\$bind\$0 -> $hooks.onClick",
                "com/example/heapapp/ProductListListener.onItemClick -> $hooks.onItemClick",
                "com/example/heapapp/SaveButtonListener.onClick -> $hooks.onClick"
            ),
            exampleBuild("0.2.0").hookCallsAfterInstrumenting("freeRelease")
        )
    }

    @Test
    fun disabledVariantsAndSpecsNewerThanTheClientAreNotApplied() {
        // With client 0.1.0, the free release keeps only the specs whose minimum version is 0.1.0
        // or lower.
        val build = exampleBuild("0.1.0")
        // The example's debug build type sets heapEnabled = false.
        assertEquals(emptyList<String>(), build.hookCallsAfterInstrumenting("freeDebug"))
        // The item click hook needs 0.2.0.
        assertEquals(
            listOf("CheckoutScreen.bind", "CheckoutScreen.lambda\$bind\$0", "SaveButtonListener.onClick"),
            build.hookCallsAfterInstrumenting("freeRelease").map { it.substringAfter("heapapp/").substringBefore(" ->") }
        )
    }
}
