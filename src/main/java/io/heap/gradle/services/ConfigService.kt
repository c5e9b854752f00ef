/*
 * A build service shared across the build; its ConcurrentHashMap lets several threads read and
 * write the configs at once.
 */
package io.heap.gradle.services

import io.heap.gradle.config.Config
import java.util.concurrent.ConcurrentHashMap
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

/**
 * Holds the merged Heap config of each variant, by variant name.
 */
abstract class ConfigService : BuildService<BuildServiceParameters.None> {
    val configMap: MutableMap<String, Config> = ConcurrentHashMap()
}
