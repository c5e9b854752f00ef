package io.heap.gradle.services

import org.gradle.api.artifacts.component.ModuleComponentIdentifier
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

/**
 * Holds the client SDK module resolved from the runtime classpath.
 */
abstract class ResolvedModuleService : BuildService<BuildServiceParameters.None> {
    @Volatile
    var resolvedHeapModule: ModuleComponentIdentifier? = null
}
