/*
 * Adds a build step to Android application modules that, for each variant, picks which client SDK
 * to target, narrows the bundled instrumentation specs to that SDK's version, registers three
 * bytecode transforms, and rewrites a JAR input of the packaging task so it carries the merged
 * configuration. The work is split across build phases. apply registers shared build services and
 * loads both bundled spec lists. afterEvaluate stores the merged config, the runtime classpath's
 * afterResolve stores the resolved SDK module and the filtered specs, and a doFirst on the
 * packaging tasks reads both back. The four shared services, keyed by variant name, carry data
 * between these phases and into the class transforms, so the doFirst fails if afterEvaluate has
 * not filled the config map for its variant.
 */
package io.heap.gradle

import com.android.build.api.AndroidPluginVersion
import com.android.build.api.artifact.SingleArtifact
import com.android.build.api.dsl.ApplicationExtension
import com.android.build.api.instrumentation.FramesComputationMode
import com.android.build.api.instrumentation.InstrumentationScope
import com.android.build.api.variant.AndroidComponentsExtension
import com.android.build.api.variant.Variant
import com.google.common.io.ByteStreams
import com.google.protobuf.BoolValue
import com.google.protobuf.DoubleValue
import com.google.protobuf.StringValue
import com.google.protobuf.TextFormat
import io.heap.gradle.build.BuildtimeDataProtos
import io.heap.gradle.build.BuildtimeDataProtos.AppData
import io.heap.gradle.build.InstrumentationSpecProtos.InstrumentationSpecList
import io.heap.gradle.config.ConfigMerger
import io.heap.gradle.instrumentation.inspector.InjectionClassInspectorFactory
import io.heap.gradle.instrumentation.inspector.LambdaClassInspectorFactory
import io.heap.gradle.instrumentation.inspector.ReplacementClassInspectorFactory
import io.heap.gradle.services.ConfigService
import io.heap.gradle.services.InstrumentationSpecsService
import io.heap.gradle.services.ResolvedModuleService
import io.heap.gradle.services.TransformDataService
import io.heap.gradle.util.HeapGradleException
import io.heap.gradle.util.HeapLogger
import io.heap.gradle.util.InstrumentationSpecsContainer
import io.heap.gradle.util.LogLevel
import io.heap.gradle.util.semver.Semver
import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Locale
import java.util.jar.JarEntry
import java.util.jar.JarFile
import java.util.jar.JarOutputStream
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.Dependency
import org.gradle.api.artifacts.component.ModuleComponentIdentifier
import org.gradle.api.artifacts.component.ProjectComponentIdentifier
import org.gradle.api.artifacts.result.ResolvedDependencyResult

/**
 * The Heap Gradle plugin. This plugin configures the instrumentor based on the merged Heap
 * configuration in the user's project.
 */
class HeapPlugin : Plugin<Project> {
    companion object {
        /**
         * Key looked up in each variant's buildConfigFields by getResolvedInstrumentationSpecs;
         * its value is a quoted path to a text-format spec file that replaces the bundled specs.
         */
        const val CUSTOM_INSTRUMENTATION_SPECS_BUILD_CONFIG_KEY = "heap_custom_instrumentation_specs"

        private const val MIN_SUPPORTED_AGP_MAJOR_VERSION = 7
        private const val MIN_SUPPORTED_AGP_MINOR_VERSION = 2
        /**
         * Compared with androidComponents.pluginVersion in apply; for example 7.1 fails the check,
         * while 7.2 or any later version passes.
         */
        private val MIN_SUPPORTED_AGP_VERSION = AndroidPluginVersion(
            MIN_SUPPORTED_AGP_MAJOR_VERSION,
            MIN_SUPPORTED_AGP_MINOR_VERSION
        )
        /**
         * Entry names written into the packaging JAR; copyJarEntries drops existing copies of
         * both, so each rewrite leaves at most one of each.
         */
        private const val HEAP_CLASS_MAPPINGS_JAR_ENTRY = "com/heapanalytics/android/internal/heap_class_mappings.txt"
        private const val HEAP_APP_BUILDTIME_DATA_JAR_ENTRY =
            "com/heapanalytics/android/config/heap_app_data.pbtxt"
        /**
         * Used only to choose the right JAR when the packaging task has more than one JAR input.
         */
        private const val MAGIC_ENTRY_NAME = "com/heapanalytics/android/internal/EventProtos.java"
        private const val JAR_EXT = "jar"

        /**
         * The new SDK coordinates take precedence over the legacy ones when a variant declares
         * both; each group/name pair also names the resource folder that holds its bundled specs.
         */
        private const val NEW_HEAP_CLIENT_DEPGROUP = "io.heap.autocapture"
        private const val NEW_HEAP_CLIENT_DEPNAME = "heap-autocapture-view"
        private const val LEGACY_HEAP_CLIENT_DEPGROUP = "com.heapanalytics.android"
        private const val LEGACY_HEAP_CLIENT_DEPNAME = "heap-android-client"

        /**
         * System property read once in apply to set the plugin's own log level, e.g.
         * -Dheap.logging=debug.
         */
        private const val HEAP_LOG_LEVEL_SYSTEM_PROP = "heap.logging"
    }

    /**
     * Runs once per application module. It validates the project type and AGP version, registers
     * the shared services and loads both bundled spec lists. It then wires per-variant actions
     * that run later, during configuration, dependency resolution and task execution.
     */
    override fun apply(project: Project) {
        // Only application modules are supported; any other module type fails the build here,
        // before anything is registered.
        val ext = project.extensions.findByType(ApplicationExtension::class.java) ?: throw HeapGradleException(
            "Heap only supports Android application projects. Please make sure you have " +
                    "only applied the Heap plugin in the module that uses " +
                    "the Android application plugin (com.android.application)."
        )
        val logLevelVal = System.getProperty(HEAP_LOG_LEVEL_SYSTEM_PROP, "")
        // Matching ignores case, so heap.logging=DEBUG selects DEBUG. An unset property (the empty
        // default) and any unknown value both fall back to INFO, but only the unknown case logs a
        // notice. Unlike resolveSDKLogLevel, "warn" is not accepted here and goes to the else
        // branch.
        when (logLevelVal.lowercase()) {
            "error" -> HeapLogger.logLevel = LogLevel.ERROR
            "none" -> HeapLogger.logLevel = LogLevel.NONE
            "info" -> HeapLogger.logLevel = LogLevel.INFO
            "debug" -> HeapLogger.logLevel = LogLevel.DEBUG
            "trace" -> HeapLogger.logLevel = LogLevel.TRACE
            "" -> HeapLogger.logLevel = LogLevel.INFO
            else -> {
                HeapLogger.logLevel = LogLevel.INFO
                HeapLogger.info("Unknown log level (heap.logging=$logLevelVal). Defaulting to INFO.")
            }
        }

        val androidComponents = project.extensions.getByType(AndroidComponentsExtension::class.java)
        val usingCompatibleAgpVersion = androidComponents.pluginVersion >= MIN_SUPPORTED_AGP_VERSION
        if (!usingCompatibleAgpVersion) {
            throw HeapGradleException("Heap requires $MIN_SUPPORTED_AGP_VERSION or higher. " +
                    "Project uses ${androidComponents.pluginVersion}")
        }

        // Shared build services are registered by name, so registering again returns the same
        // provider. Each service holds maps keyed by variant name that carry data between the
        // phases below and into the class transforms.
        val configService = project.gradle.sharedServices.registerIfAbsent(
            "heapConfigService",
            ConfigService::class.java
        ) { }

        val instrumentationSpecsService = project.gradle.sharedServices.registerIfAbsent(
            "heapInstrumentationSpecsService",
            InstrumentationSpecsService::class.java
        ) { }

        val resolvedModuleService = project.gradle.sharedServices.registerIfAbsent(
            "heapResolvedModuleService",
            ResolvedModuleService::class.java
        ) { }

        val transformDataService = project.gradle.sharedServices.registerIfAbsent(
            "heapTransformDataService",
            TransformDataService::class.java
        ) { }

        // Both bundled spec lists are parsed up front, whichever SDK a variant ends up using. The
        // map key is the versionless group:name coordinate, which is what
        // getResolvedInstrumentationSpecs looks up.
        val legacyInstrumentationSpecs = loadInstrumentationSpecs(LEGACY_HEAP_CLIENT_DEPGROUP, LEGACY_HEAP_CLIENT_DEPNAME)
        val newInstrumentationSpecs = loadInstrumentationSpecs(NEW_HEAP_CLIENT_DEPGROUP, NEW_HEAP_CLIENT_DEPNAME)
        val legacyClientDependencyCoordinate = "$LEGACY_HEAP_CLIENT_DEPGROUP:$LEGACY_HEAP_CLIENT_DEPNAME"
        val newClientDependencyCoordinate = "$NEW_HEAP_CLIENT_DEPGROUP:$NEW_HEAP_CLIENT_DEPNAME"
        val instrumentationSpecsMap = mapOf(
            legacyClientDependencyCoordinate to legacyInstrumentationSpecs,
            newClientDependencyCoordinate to newInstrumentationSpecs
        )

        // Called once per variant. Everything inside either runs now or registers callbacks for
        // later phases, so nothing here reads resolved dependencies directly.
        androidComponents.onVariants { variant ->
            project.afterEvaluate {
                // Merging is deferred to afterEvaluate so that the extension values set in the
                // build script are in place before they are read. The result is stored per variant
                // for the packaging doFirst.
                val configMerger = ConfigMerger.from(ext)
                val heapConfig = configMerger.getMergedConfig(variant)
                configService.get().configMap[variant.name] = heapConfig
                HeapLogger.debug(
                    "Merged Heap configuration for ${variant.name}: ${heapConfig.toStringWithDefaults()}."
                )
            }

            // E.g. variant freeDebug uses freeDebugRuntimeClasspath. Without that configuration,
            // no transforms or packaging hooks are registered for the variant.
            val configName = "${variant.name}RuntimeClasspath"
            val config = project.configurations.firstOrNull { it.name == configName }
            if (config == null) {
                HeapLogger.error(
                    "$configName configuration not found. Heap is unable to resolve dependencies " +
                            "for ${variant.name}. The Heap instrumentor will not run."
                )
                return@onVariants
            } else {
                HeapLogger.debug("Located $config for ${variant.name}.")
            }

            // Matched against declared dependencies, not resolved ones, so an SDK that arrives
            // only transitively is not found here. The new SDK wins, and the legacy one is used
            // only when the new one is absent.
            var resolvedViewAutocaptureDependency = getDependency(config, NEW_HEAP_CLIENT_DEPGROUP, NEW_HEAP_CLIENT_DEPNAME)
            val legacyAndroidDependency = getDependency(config, LEGACY_HEAP_CLIENT_DEPGROUP, LEGACY_HEAP_CLIENT_DEPNAME)
            if (resolvedViewAutocaptureDependency == null) {
                resolvedViewAutocaptureDependency = legacyAndroidDependency
            } else if (legacyAndroidDependency != null) {
                HeapLogger.info(
                    "Found both new (${dependencyCoordinate(resolvedViewAutocaptureDependency)}) and legacy" +
                            " (${dependencyCoordinate(legacyAndroidDependency)})" +
                            " client SDKs. The Heap instrumentor will only instrument code to target" +
                            " the new SDK."
                )
            }
            // Neither SDK is declared, so the variant is skipped with an error instead of failing
            // the build.
            if (resolvedViewAutocaptureDependency == null) {
                HeapLogger.error(
                    "Unable to locate Heap client SDK dependency for ${variant.name} variant." +
                            " The Heap instrumentor will not run."
                )
                return@onVariants
            }
            // Copied into a val because a captured, reassigned var cannot be smart-cast to
            // non-null inside the afterResolve lambda below.
            val viewAutocaptureDependency = resolvedViewAutocaptureDependency

            // Runs once this configuration has been resolved, which can happen long after
            // configuration time. The lenient artifact view stops artifacts that fail to resolve
            // from throwing here.
            config.incoming.afterResolve { resolvableDependencies ->
                val artifactCollection = resolvableDependencies.artifactView {
                    it.isLenient = true
                }.artifacts

                val dependencyComponentIds = artifactCollection.artifacts.map {
                    it.id.componentIdentifier
                }
                // Picks the first resolved module whose group and module match the declared SDK.
                // Its version is the one chosen by resolution, which can differ from the declared
                // version.
                val resolvedHeapModuleDependency = dependencyComponentIds.firstNotNullOfOrNull {
                    if (it is ModuleComponentIdentifier &&
                        it.group == viewAutocaptureDependency.group &&
                        it.module == viewAutocaptureDependency.name
                    ) {
                        it
                    } else {
                        null
                    }
                }
                // The module is kept per variant, for the version that the doFirst action below
                // writes into this variant's AppData.
                resolvedHeapModuleDependency?.let { resolvedModuleService.get().resolvedHeapModules[variant.name] = it }
                // When the SDK resolved as an external module, specs are filtered by that module's
                // version. Otherwise the dependency is assumed to have been substituted by a
                // project, and that project's version is used instead.
                val resolvedInstrumentationSpecs: InstrumentationSpecList = if (resolvedHeapModuleDependency != null) {
                    HeapLogger.info(
                        "Resolved Heap client SDK for ${variant.name} variant: " +
                                "${dependencyCoordinate(resolvedHeapModuleDependency)}:" +
                                "${resolvedHeapModuleDependency.version}."
                    )
                    getResolvedInstrumentationSpecs(
                        DependencyCoordinateVersionPair(
                            dependencyCoordinate(resolvedHeapModuleDependency),
                            resolvedHeapModuleDependency.version
                        ),
                        instrumentationSpecsMap,
                        variant
                    )
                } else {
                    val autocaptureCoordinate = "${viewAutocaptureDependency.group}:${viewAutocaptureDependency.name}"
                    HeapLogger.debug("Could not resolve module component for $autocaptureCoordinate. " +
                            "Will attempt to determine whether this module dependency was substituted."
                    )
                    // Looks for the requested dependency whose display name starts with group:name
                    // followed by its version. first throws if there is none, and the cast throws
                    // if that dependency did not resolve.
                    val viewAutocaptureDependencyResult = resolvableDependencies.resolutionResult.allDependencies.first {
                        it.requested.displayName.startsWith(autocaptureCoordinate)
                    } as ResolvedDependencyResult
                    // Only substitution by a project component is accepted; substitution by
                    // another external module fails the build.
                    if (viewAutocaptureDependencyResult.selected.id !is ProjectComponentIdentifier) {
                        throw HeapGradleException("Unexpected dependency substitution: " +
                                "$autocaptureCoordinate -> ${viewAutocaptureDependencyResult.selected.id.displayName}."
                        )
                    }
                    HeapLogger.debug("$autocaptureCoordinate has been substituted with " +
                            viewAutocaptureDependencyResult.selected.id.displayName + "."
                    )

                    val projectComponentIdentifier = viewAutocaptureDependencyResult.selected.id as ProjectComponentIdentifier
                    val autocaptureProject = project.rootProject.findProject(projectComponentIdentifier.projectPath)
                        ?: throw HeapGradleException("Failed to find autocapture project ${projectComponentIdentifier.projectPath}.")
                    val autocaptureProjectVersion = autocaptureProject.version
                    // Gradle reports an unset project version as the string "unspecified", which
                    // cannot be compared with spec minimum versions, so it is rejected along with
                    // non-string versions.
                    if (autocaptureProjectVersion !is String || autocaptureProjectVersion == "unspecified") {
                        throw HeapGradleException("Failed to retrieve a string version property " +
                                "for ${projectComponentIdentifier.projectPath}."
                        )
                    }
                    val dependencyCoordinateVersionPair = DependencyCoordinateVersionPair(
                        autocaptureCoordinate,
                        autocaptureProjectVersion
                    )
                    HeapLogger.debug("Using $autocaptureProjectVersion as version " +
                            "for autocapture project to resolve instrumentation specs.")
                    getResolvedInstrumentationSpecs(
                        dependencyCoordinateVersionPair,
                        instrumentationSpecsMap,
                        variant
                    )
                }

                // Stored per variant for the class inspector factories, which read it through
                // their instrumentationSpecsService parameter. In the substitution branch no
                // resolved module is stored, so the packaging step leaves libraryVersion unset.
                instrumentationSpecsService.get().resolvedSpecsMap[variant.name] = InstrumentationSpecsContainer(
                    resolvedInstrumentationSpecs
                )
            }

            // Three transforms are registered with the same parameters: the shared service
            // providers plus the variant name, which the factories use as the key into the
            // services' maps. InstrumentationScope.ALL covers dependency classes as well as the
            // project's own.
            variant.instrumentation.transformClassesWith(
                InjectionClassInspectorFactory::class.java,
                InstrumentationScope.ALL
            ) { params ->
                params.configService = configService
                params.instrumentationSpecsService = instrumentationSpecsService
                params.transformDataService = transformDataService
                params.variantName = variant.name
            }

            variant.instrumentation.transformClassesWith(
                ReplacementClassInspectorFactory::class.java,
                InstrumentationScope.ALL
            ) { params ->
                params.configService = configService
                params.instrumentationSpecsService = instrumentationSpecsService
                params.transformDataService = transformDataService
                params.variantName = variant.name
            }

            variant.instrumentation.transformClassesWith(
                LambdaClassInspectorFactory::class.java,
                InstrumentationScope.ALL
            ) { params ->
                params.configService = configService
                params.instrumentationSpecsService = instrumentationSpecsService
                params.transformDataService = transformDataService
                params.variantName = variant.name
            }

            // Stack frames are recomputed only for classes a transform changed, so classes the
            // transforms leave alone keep their existing frames.
            variant.instrumentation.setAsmFramesComputationMode(
                FramesComputationMode.COMPUTE_FRAMES_FOR_INSTRUMENTED_CLASSES
            )

            project.afterEvaluate {
                // E.g. freeDebug becomes FreeDebug, giving the task names packageFreeDebug and
                // buildFreeDebugPreBundle. Locale.ROOT keeps the result independent of the
                // machine's locale.
                val capitalizedVariantName = variant.name.replaceFirstChar { firstChar ->
                    if (firstChar.isLowerCase()) {
                        firstChar.titlecase(Locale.ROOT)
                    } else {
                        firstChar.toString()
                    }
                }

                val packageTaskName = "package$capitalizedVariantName"
                val buildPreBundleTaskName = "build${capitalizedVariantName}PreBundle"

                listOf(packageTaskName, buildPreBundleTaskName).forEach {
                    // Tasks that do not exist for this variant are skipped, because findByPath
                    // returns null for them. doFirst runs before every execution of the task, so
                    // the JAR is rewritten on each run.
                    project.tasks.findByPath(it)?.doFirst { task ->
                        // Create the AppData proto message (merged Heap config).
                        val heapConfig = configService.get().configMap[variant.name] ?: throw IllegalStateException(
                            "Heap: Failed to load Heap config for ${variant.name}."
                        )
                        // Fields below come from this variant's merged config. An optional value
                        // that is unset leaves its proto field unset instead of writing a default.
                        val appDataBuilder = AppData.newBuilder()
                        appDataBuilder.pluginApplied = true

                        appDataBuilder.extPropEnabled = heapConfig.enabled
                        // The namespace provider is read at execution time, when its value is
                        // final.
                        appDataBuilder.buildConfigPackageName = variant.namespace.get()

                        // Present only when the afterResolve step found a resolved external module
                        // for this variant.
                        val heapModule = resolvedModuleService.get().resolvedHeapModules[variant.name]
                        if (heapModule != null) {
                            appDataBuilder.libraryVersion = heapModule.version
                        }

                        appDataBuilder.disableTextCapture = heapConfig.disableTextCapture
                        // Optional values go into protobuf wrapper messages so that, on the
                        // reading side, an unset value can be told apart from false, empty or
                        // zero.
                        heapConfig.captureAndroidId?.let {
                            appDataBuilder.captureAndroidId = BoolValue.newBuilder().setValue(it).build()
                        }
                        appDataBuilder.captureAdvertiserId = heapConfig.captureAdvertiserId
                        appDataBuilder.autoInitEnabled = heapConfig.autoInit

                        // The environment id, base URI, SDK log level and upload interval are
                        // written only when auto-init is on. With auto-init off, these fields keep
                        // their proto defaults.
                        if (heapConfig.autoInit) {
                            heapConfig.envId?.let {
                                appDataBuilder.autoInitEnvId = StringValue.newBuilder().setValue(it).build()
                            }
                            heapConfig.baseUri?.let {
                                appDataBuilder.baseUri = StringValue.newBuilder().setValue(it).build()
                            }
                            appDataBuilder.logLevel = resolveSDKLogLevel(heapConfig.logLevel)
                            heapConfig.uploadInterval?.let {
                                appDataBuilder.uploadInterval = DoubleValue.newBuilder().setValue(it).build()
                            }
                        }

                        // The file extension is compared case-insensitively.
                        val jarInputsForPackagingTask = task.inputs.files.filter {
                            it.extension.lowercase() == JAR_EXT
                        }

                        jarInputsForPackagingTask.forEach {
                            HeapLogger.debug("Found the following JAR input for packaging task: ${it.absolutePath}.")
                        }

                        // Locate the JAR to add the merged Heap config to: either the only JAR input
                        // to the packaging step, or the one among multiple JAR inputs that contains
                        // the magic entry.
                        val coreInputJar = if (jarInputsForPackagingTask.files.size == 1) {
                            jarInputsForPackagingTask
                        } else {
                            HeapLogger.debug("Multiple JAR files found for packaging task " +
                                    "inputs. Inspecting files for one that contains " +
                                    "$MAGIC_ENTRY_NAME JAR entry.")
                            // Each candidate JAR is opened and scanned for the marker entry.
                            // singleFile then throws unless exactly one JAR remains, which also
                            // covers a task with no JAR inputs at all.
                            jarInputsForPackagingTask.filter {
                                JarFile(it).use { jar ->
                                    jar.entries().iterator().asSequence().any { entry ->
                                        entry.name == MAGIC_ENTRY_NAME
                                    }
                                }
                            }
                        }.singleFile

                        // Write Heap built-in class mappings and AppData to the JAR.
                        val tmpJar = Files.createTempFile(null, JAR_EXT).toFile()

                        // The new JAR is built in a temporary file while the original is still
                        // open for reading. The original's manifest, if any, is passed to
                        // JarOutputStream, which writes it first.
                        JarFile(coreInputJar).use { fromJar ->
                            val jarOutputStream = fromJar.manifest?.let {
                                JarOutputStream(tmpJar.outputStream(), it)
                            } ?: JarOutputStream(tmpJar.outputStream())
                            // Order matters here: existing entries are copied first, without the
                            // Heap entries, and then fresh class mappings and AppData are
                            // appended, so each entry name appears once.
                            jarOutputStream.use { toJarOutputStream ->
                                copyJarEntries(fromJar, toJarOutputStream)
                                addClassMappingsEntry(variant, toJarOutputStream)
                                addAppData(appDataBuilder.build(), toJarOutputStream)
                            }
                        }

                        // The input JAR is replaced in place only after both the reader and the
                        // writer are closed, so the packaging task then reads the rewritten JAR.
                        Files.move(tmpJar.toPath(), coreInputJar.toPath(), StandardCopyOption.REPLACE_EXISTING)
                    }
                }
            }
        }
    }

    /**
     * Get the dependency from the [Configuration] that matches the provided [group] and
     * [name] values.
     */
    internal fun getDependency(
        config: Configuration,
        group: String,
        name: String,
    ): Dependency? {
        // allDependencies also includes dependencies declared on the configurations this one
        // extends. When several match, the first in the set's iteration order is returned; when
        // none match, the result is null.
        val dependencyArray = config.allDependencies.matching {
            it.group == group && it.name == name
        }.toTypedArray()
        return if (dependencyArray.isEmpty()) {
            null
        } else {
            dependencyArray[0]
        }
    }

    /**
     * The "group:name" coordinate of a declared [dependency], with no version.
     */
    private fun dependencyCoordinate(dependency: Dependency) = "${dependency.group}:${dependency.name}"

    /**
     * The "group:name" coordinate of a resolved [module], with no version.
     */
    private fun dependencyCoordinate(module: ModuleComponentIdentifier) = "${module.group}:${module.module}"

    /**
     * coordinate is the versionless group:name key into the specs map; version is the raw string
     * that getResolvedInstrumentationSpecs parses as a semantic version.
     */
    data class DependencyCoordinateVersionPair(val coordinate: String, val version: String)

    /**
     * Load the bundled instrumentation specs that correspond to the dependency with the given
     * group and name.
     */
    private fun loadInstrumentationSpecs(
        dependencyGroup: String,
        dependencyName: String
    ): InstrumentationSpecList {
        /**
         * Resources are laid out by group and name, e.g.
         * /com.heapanalytics.android/heap-android-client/consolidated.pbtxt for the legacy SDK.
         */
        val specsPath = "/$dependencyGroup/$dependencyName/consolidated.pbtxt"

        val specsBuilder = InstrumentationSpecList.newBuilder()
        /**
         * The resource is in protobuf text format and is merged into an empty builder.
         */
        this::class.java.getResourceAsStream(specsPath).use {
            TextFormat.merge(it.bufferedReader(), specsBuilder)
        }

        return specsBuilder.build()
    }

    /**
     * Get the instrumentation specs that should be used for instrumentation based on the module
     * dependency that was resolved. When a user has set [CUSTOM_INSTRUMENTATION_SPECS_BUILD_CONFIG_KEY]
     * in the app module's build config, Heap will load the file the path maps to and use the specs
     * defined there. If no path is set in the build config, this method should find the
     * corresponding specs based on the provided [dependencyCoordinateVersionPair] and check
     * compatibility for the client SDK version before loading the specs.
     */
    internal fun getResolvedInstrumentationSpecs(
        dependencyCoordinateVersionPair: DependencyCoordinateVersionPair,
        instrumentationSpecsMap: Map<String, InstrumentationSpecList>,
        variant: Variant
    ): InstrumentationSpecList {
        val specsBuilder = InstrumentationSpecList.newBuilder()
        // An absent key means the bundled, version-filtered specs are used.
        val customInstrumentationSpecsEntry = variant.buildConfigFields
            .get()[CUSTOM_INSTRUMENTATION_SPECS_BUILD_CONFIG_KEY]
        // A build config value is Java source text, so a String field arrives quoted:
        // "\"specs/custom.pbtxt\"" yields the path specs/custom.pbtxt.
        val customSpecPath = if (customInstrumentationSpecsEntry != null) {
            // A field of any other type fails the build instead of being read as a path.
            if (customInstrumentationSpecsEntry.type != "String") {
                throw HeapGradleException("Heap: $CUSTOM_INSTRUMENTATION_SPECS_BUILD_CONFIG_KEY " +
                        "must be a string.")
            }
            // Strip the surrounding quotes from the value before attempting to load.
            (customInstrumentationSpecsEntry.value as String)
                .removePrefix("\"")
                .removeSuffix("\"")
        } else {
            null
        }

        if (customSpecPath != null) {
            // The user has set an override for the instrumentation specs; no client SDK
            // compatibility check is done for them.
            val customSpecsFile = File(customSpecPath)

            // A relative path resolves against the JVM's working directory. A missing file fails
            // the build rather than falling back to the bundled specs.
            if (!customSpecsFile.exists()) {
                throw HeapGradleException(
                    "Heap: ${customSpecsFile.absolutePath} for build config field " +
                            "$CUSTOM_INSTRUMENTATION_SPECS_BUILD_CONFIG_KEY does not exist."
                )
            }

            // The custom file replaces the bundled specs entirely, blocklists included.
            customSpecsFile.inputStream().use {
                TextFormat.merge(it.bufferedReader(), specsBuilder)
            }
        } else {
            // Check instrumentation specs SDK compatibility.
            val clientSdkVersion = Semver.parse(
                dependencyCoordinateVersionPair.version
            )

            // A version that does not parse leaves the builder empty, so the variant gets no
            // specs, replacements or blocklists. The same happens when the coordinate has no
            // bundled list.
            if (clientSdkVersion != null) {
                // Semantic versioning was detected.
                val specsList = instrumentationSpecsMap[dependencyCoordinateVersionPair.coordinate]
                if (specsList != null) {
                    // A spec is kept only when the client version is at or above its minimum. A
                    // client exactly at the minimum keeps the spec, and one a patch below drops
                    // it; a spec whose minimum does not parse is always dropped.
                    val versionSafeInjectionSpecs = specsList.specsList.filter {
                        val minVersion = Semver.parse(it.clientSdkCompatibilityInfo.minSupportedVersion)
                        return@filter if (minVersion != null) {
                            clientSdkVersion >= minVersion
                        } else {
                            false
                        }
                    }
                    val versionSafeReplacementSpecs = specsList.replacementsList.filter {
                        val minVersion = Semver.parse(it.clientSdkCompatibilityInfo.minSupportedVersion)
                        return@filter if (minVersion != null) {
                            clientSdkVersion >= minVersion
                        } else {
                            false
                        }
                    }

                    // Both blocklists are copied as they are, with no version filtering.
                    specsBuilder.addAllCallerClassPrefixInvocationBlocklist(specsList.callerClassPrefixInvocationBlocklistList)
                    specsBuilder.addAllClassPrefixBlocklist(specsList.classPrefixBlocklistList)
                    specsBuilder.addAllSpecs(versionSafeInjectionSpecs)
                    specsBuilder.addAllReplacements(versionSafeReplacementSpecs)
                }
            }
        }

        return specsBuilder.build()
    }

    /**
     * Utility method to copy the JAR entries, except the entries Heap writes itself and the
     * manifest, from one JAR to another.
     */
    internal fun copyJarEntries(fromJar: JarFile, toJarOs: JarOutputStream) {
        for (orig in fromJar.entries()) {
            // Heap's own entries are left out because the same JAR may be rewritten more than
            // once, by both tasks or by repeated builds. JarOutputStream rejects a duplicate entry
            // name, and the fresh copies are appended after this loop. The manifest is left out
            // too, as the JarOutputStream has already written it.
            val skip = orig.name in arrayOf(
                HEAP_CLASS_MAPPINGS_JAR_ENTRY,
                HEAP_APP_BUILDTIME_DATA_JAR_ENTRY,
                JarFile.MANIFEST_NAME
            )
            if (skip) {
                continue
            }

            // A fresh entry carrying only the name is written, so the original's size, compression
            // method and timestamp are not carried over, and the output uses the stream's
            // defaults.
            val copy = JarEntry(orig.name)
            toJarOs.putNextEntry(copy)
            // Directory entries are written with no data.
            if (!orig.isDirectory) {
                fromJar.getInputStream(orig).use { origInput ->
                    ByteStreams.copy(origInput, toJarOs)
                }
            }
            toJarOs.closeEntry()
        }
    }

    /**
     * Add the provided [appData] configuration message to the JAR via the [toJarOutputStream].
     */
    internal fun addAppData(appData: AppData, toJarOutputStream: JarOutputStream) {
        // Writes the message's binary protobuf encoding, not text format, straight into the entry.
        // closeEntry must follow before another entry is opened.
        toJarOutputStream.putNextEntry(JarEntry(HEAP_APP_BUILDTIME_DATA_JAR_ENTRY))
        appData.writeTo(toJarOutputStream)
        toJarOutputStream.closeEntry()
    }

    /**
     * Add the Heap built-in class mappings to the JAR via the [toJarOutputStream].
     *
     * The class mappings are based on the ProGuard mapping file (mapping.txt) for the given [variant].
     */
    internal fun addClassMappingsEntry(variant: Variant, toJarOutputStream: JarOutputStream) {
        // Without a mapping file for the variant, no class mappings entry is written, and the JAR
        // gets only AppData from this rewrite.
        val variantMappingFile = variant.artifacts.get(SingleArtifact.OBFUSCATION_MAPPING_FILE)
        if (!variantMappingFile.isPresent) {
            // No mapping file present.
            HeapLogger.debug("No mapping.txt file found for ${variant.name}.")
            return
        }
        val mappingFile = variantMappingFile.get().asFile
        if (!mappingFile.exists()) {
            HeapLogger.debug("The mapping.txt file ${mappingFile.absolutePath} does not exist.")
            return
        }
        // Only lines ending in a colon are copied; in the mapping format these are the class
        // lines, "original.Name -> renamed:". Indented member lines are dropped, and each kept
        // line gets a trailing newline, encoded as UTF-8.
        toJarOutputStream.putNextEntry(JarEntry(HEAP_CLASS_MAPPINGS_JAR_ENTRY))
        Files.newBufferedReader(mappingFile.toPath(), StandardCharsets.UTF_8).use { reader ->
            reader.lines().filter { it.endsWith(":") }.forEach {
                toJarOutputStream.write(it.toByteArray())
                toJarOutputStream.write("\n".toByteArray())
            }
        }
    }

    /**
     * Maps the config's SDK log level string to the proto enum without regard to case, e.g. "Warn"
     * gives WARN. Both null and unknown values give INFO, but only unknown ones are logged.
     */
    internal fun resolveSDKLogLevel(logLevel: String?): BuildtimeDataProtos.LogLevel {
        if (logLevel == null) {
            return BuildtimeDataProtos.LogLevel.INFO
        }
        return when (logLevel.lowercase()) {
            "error" -> BuildtimeDataProtos.LogLevel.ERROR
            "warn" -> BuildtimeDataProtos.LogLevel.WARN
            "info" -> BuildtimeDataProtos.LogLevel.INFO
            "debug" -> BuildtimeDataProtos.LogLevel.DEBUG
            "trace" -> BuildtimeDataProtos.LogLevel.TRACE
            "none" -> BuildtimeDataProtos.LogLevel.NONE
            else -> {
                HeapLogger.debug("Unrecognized log level ext value: $logLevel. Defaulting to INFO.")
                BuildtimeDataProtos.LogLevel.INFO
            }
        }
    }
}
