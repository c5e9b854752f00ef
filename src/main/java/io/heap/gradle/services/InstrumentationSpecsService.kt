/*
 * A build service read by the factories' specs getter. A variant missing here gets no
 * instrumentation, and the ConcurrentHashMap allows access from several threads.
 */
package io.heap.gradle.services

import io.heap.gradle.util.InstrumentationSpecsContainer
import java.util.concurrent.ConcurrentHashMap
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

/**
 * Holds the instrumentation specs resolved for each variant's client SDK, by variant name.
 */
abstract class InstrumentationSpecsService : BuildService<BuildServiceParameters.None> {
    val resolvedSpecsMap: MutableMap<String, InstrumentationSpecsContainer> = ConcurrentHashMap()
}
