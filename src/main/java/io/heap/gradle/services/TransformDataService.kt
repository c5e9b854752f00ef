package io.heap.gradle.services

import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

/**
 * Shared by the class visitors of a build. Each visitor works on one class from the variant's
 * specs alone, so they have nothing to share and this service holds nothing.
 */
abstract class TransformDataService : BuildService<BuildServiceParameters.None>
