/*
 * A build service whose entries carry each SDK module's group, module and version, held in a
 * ConcurrentHashMap so that several threads can use it at once.
 */
package io.heap.gradle.services

import java.util.concurrent.ConcurrentHashMap
import org.gradle.api.artifacts.component.ModuleComponentIdentifier
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

/**
 * Holds the client SDK module resolved from each variant's runtime classpath, by variant name.
 */
abstract class ResolvedModuleService : BuildService<BuildServiceParameters.None> {
    val resolvedHeapModules: MutableMap<String, ModuleComponentIdentifier> = ConcurrentHashMap()
}
