/*
 * The example's host. Gradle and the Android Gradle plugin cannot run as a command here, so this
 * does their part for a build of example/ (or of a test's script) in one JVM: it evaluates the
 * project, resolves a variant's runtime classpath, passes classes through the class visitors
 * registered for the variant, as AGP's transform does, and runs the package task's Heap action.
 */
package io.heap.gradle.example

import com.android.build.api.artifact.SingleArtifact
import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import com.android.build.api.variant.AndroidComponentsExtension
import com.android.build.api.variant.Variant
import com.android.build.gradle.internal.component.ComponentCreationConfig
import io.heap.gradle.build.BuildtimeDataProtos.AppData
import io.heap.gradle.services.ConfigService
import io.heap.gradle.services.InstrumentationSpecsService
import java.io.File
import java.net.URLClassLoader
import java.nio.file.Files
import java.util.jar.Attributes
import java.util.jar.JarEntry
import java.util.jar.JarFile
import java.util.jar.JarOutputStream
import java.util.jar.Manifest
import javax.tools.ToolProvider
import kotlin.system.exitProcess
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.MethodInsnNode

/**
 * SDK coordinates are written as group and artifact joined by a colon, the form that publishSdk
 * splits and that dependency lines use.
 */
const val NEW_SDK = "io.heap.autocapture:heap-autocapture-view"
const val LEGACY_SDK = "com.heapanalytics.android:heap-android-client"
/**
 * Entry paths inside the merged java resources JAR that packageVariant returns; the tests look
 * them up by name.
 */
const val APP_DATA_ENTRY = "com/heapanalytics/android/config/heap_app_data.pbtxt"
const val CLASS_MAPPINGS_ENTRY = "com/heapanalytics/android/internal/heap_class_mappings.txt"

/** The served android.jar, on the test class path. */
val androidJar = File(Class.forName("android.view.View", false, ClassLoader.getSystemClassLoader())
    .protectionDomain.codeSource.location.toURI())

/**
 * Gradle's module registry looks on the class path for a manifest of each of its modules, which
 * the redistributed Gradle jar does not hold; this adds a folder for each, as a Gradle checkout
 * has, before the first project is built.
 */
private val gradleModules: Unit by lazy {
    val modules = Files.createTempDirectory("gradle-modules").toFile()
    val gradleJar = File(Project::class.java.protectionDomain.codeSource.location.toURI())
    // Module names come from entries named gradle-NAME-classpath.properties, with the regex group
    // giving NAME.
    val names = JarFile(gradleJar).use { jar ->
        jar.entries().toList().mapNotNull { Regex("gradle-(.+)-classpath\\.properties").matchEntire(it.name)?.groupValues?.get(1) }
    }
    val folders = names.map { name ->
        File(modules, "$name/build/resources/main").apply {
            mkdirs()
            File(this, "gradle-$name-classpath.properties").writeText("runtime=\nprojects=\n")
        }
    }
    val classPath = listOf(System.getProperty("java.class.path")) + folders.map { it.path }
    // Setting the property changes only what later reads of java.class.path see, not the running
    // class loader.
    System.setProperty("java.class.path", classPath.joinToString(File.pathSeparator))
    // The lazy block runs once per JVM; its Unit value exists only so that ExampleBuild can force
    // it.
    Unit
}

/** Compiles the Java sources under [sources] against [classPath] into a new folder. */
fun compileJava(sources: File, classPath: List<File>): File {
    val classes = Files.createTempDirectory("classes").toFile()
    val files = sources.walk().filter { it.extension == "java" }.map { it.path }.toList()
    // --release 8 compiles against the Java 8 API and class file level; the class path is joined
    // with the platform separator.
    val args = listOf("-d", classes.path, "--release", "8", "-nowarn", "-classpath", classPath.joinToString(File.pathSeparator)) + files
    // run returns 0 on success, and with null streams javac writes its messages to the standard
    // streams.
    check(ToolProvider.getSystemJavaCompiler().run(null, null, null, *args.toTypedArray()) == 0) { "javac failed on $sources" }
    return classes
}

/**
 * One build of an app project, in a fresh folder, whose build script is [script]. The script can
 * read heapExampleRepository, the local Maven repository of [publishSdk], and [properties].
 */
class ExampleBuild(script: String, properties: Map<String, Any> = emptyMap()) {
    val dir: File = Files.createTempDirectory("heap-example").toFile()
    val project: Project
    val variants = mutableMapOf<String, Variant>()
    /**
     * The repository sits inside the build's own temp folder, so every ExampleBuild publishes to a
     * fresh Maven repository.
     */
    private val repository = File(dir, "repository")

    init {
        // Reading the lazy value adds the module folders before ProjectBuilder builds the first
        // project.
        gradleModules
        project = ProjectBuilder.builder().withProjectDir(dir).build()
        // This is set before the script is applied, because the script reads heapExampleRepository
        // while it is being applied.
        project.extensions.extraProperties["heapExampleRepository"] = repository.toURI()
        // Caller properties, such as heapSdkVersion from runExample, also become visible to the
        // script.
        properties.forEach(project.extensions.extraProperties::set)
        File(dir, "build.gradle").writeText(script)
        project.apply(mapOf("from" to "build.gradle"))
        // onVariants runs as AGP creates each variant during evaluation, so variants stays empty
        // until evaluate is called.
        project.extensions.getByType(AndroidComponentsExtension::class.java).onVariants { variants[it.name] = it }
    }

    /**
     * Both look up the shared services by their registered names and return their live maps, so
     * reads see later writes.
     */
    val configs get() = service<ConfigService>("heapConfigService").configMap
    val specs get() = service<InstrumentationSpecsService>("heapInstrumentationSpecsService").resolvedSpecsMap

    /**
     * The cast is unchecked, so asking for the wrong type fails only where the result is used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> service(name: String) = project.gradle.sharedServices.registrations.getByName(name).service.get() as T

    /** Builds the stand-in in stubs/ of a client SDK ("group:name") into the repository at [version]. */
    fun publishSdk(coordinate: String, version: String) {
        // The folder follows the Maven layout, with the group's dots as slashes, then the artifact
        // and the version: group a.b gives a/b/NAME/VERSION.
        val (group, name) = coordinate.split(":")
        val folder = File(repository, "${group.replace('.', '/')}/$name/$version").apply { mkdirs() }
        // Sources are read from stubs/NAME under the working directory.
        val sources = File("stubs/$name")
        val classes = compileJava(sources, listOf(androidJar))
        // The SDK's sources go in too: EventProtos.java is the entry that HeapPlugin looks for.
        JarOutputStream(File(folder, "$name-$version.jar").outputStream()).use { jar ->
            listOf(classes, sources).forEach { root ->
                root.walk().filter { it.isFile }.forEach {
                    // Entry names use forward slashes on every platform, as JAR paths do.
                    jar.putNextEntry(JarEntry(it.relativeTo(root).invariantSeparatorsPath))
                    it.inputStream().use { input -> input.copyTo(jar) }
                    jar.closeEntry()
                }
            }
        }
        // A POM with only coordinates gives the artifact no transitive dependencies.
        File(folder, "$name-$version.pom").writeText(
            "<project><modelVersion>4.0.0</modelVersion><groupId>$group</groupId>" +
                    "<artifactId>$name</artifactId><version>$version</version></project>"
        )
    }

    fun evaluate() {
        (project as ProjectInternal).evaluate()
    }

    /** Resolves the variant's runtime classpath, as the variant's build would, and returns its files. */
    fun resolve(variantName: String): Set<File> =
        project.configurations.getByName("${variantName}RuntimeClasspath").incoming.files.files

    /**
     * Passes the classes of [projectClasses] through the visitors registered for the variant's
     * project classes and those of [dependencyJars] through the ones for its dependencies, as
     * AGP's transform does, with the visitors that AGP configured when it created the variant's
     * tasks. Returns the resulting classes by internal name.
     */
    fun instrument(variantName: String, projectClasses: File, dependencyJars: Collection<File>): Map<String, ByteArray> {
        // The cast reaches the visitor factories registered for this variant; the !! fails when it
        // has none.
        val config = (variants.getValue(variantName) as ComponentCreationConfig).instrumentationCreationConfig!!
        // With a null parent the loader delegates only to the bootstrap loader, so the test's own
        // class path is not searched.
        val lookup = URLClassLoader((listOf(projectClasses, androidJar) + dependencyJars).map { it.toURI().toURL() }.toTypedArray(), null)
        // Project classes get the project visitors and dependency classes get the dependency
        // visitors, each paired with its bytes.
        val projectInputs = projectClasses.walk().filter { it.extension == "class" }
            .map { it.readBytes() to config.registeredProjectClassesVisitors }.toList()
        val dependencyInputs = dependencyJars.flatMap { file ->
            JarFile(file).use { jar ->
                jar.entries().toList().filter { it.name.endsWith(".class") }
                    .map { jar.getInputStream(it).readBytes() to config.registeredDependenciesClassesVisitors }
            }
        }
        // Results are keyed by internal name; when two inputs hold the same class, associate keeps
        // the last one.
        return (projectInputs + dependencyInputs).associate { (bytes, factories) ->
            ClassReader(bytes).className to transform(bytes, factories, lookup)
        }
    }

    private fun transform(bytes: ByteArray, factories: List<AsmClassVisitorFactory<*>>, lookup: ClassLoader): ByteArray {
        val reader = ClassReader(bytes)
        // classData reads the class and every ancestor through lookup, so an ancestor missing from
        // it fails with No class.
        val classData = classData(reader.className, lookup)
        val context = object : ClassContext {
            override val currentClassData = classData
            override fun loadClassData(className: String) = classData(className.replace('.', '/'), lookup)
        }
        // COMPUTE_MAXS recomputes the maximum stack and locals, which inserted hook calls can
        // raise; frames are kept as read.
        val writer = ClassWriter(ClassWriter.COMPUTE_MAXS)
        // foldRight builds the chain back from the writer, so factories [A, B] give A, then B,
        // then the writer, and a factory that rejects the class is left out.
        val visitor = factories.foldRight<AsmClassVisitorFactory<*>, ClassVisitor>(writer) { factory, next ->
            if (factory.isInstrumentable(classData)) factory.createClassVisitor(context, next) else next
        }
        reader.accept(visitor, 0)
        return writer.toByteArray()
    }

    private fun classData(internalName: String, lookup: ClassLoader): ClassData {
        fun read(name: String) = ClassReader(requireNotNull(lookup.getResourceAsStream("$name.class")) { "No class $name" }.readBytes())
        // Walks the superclasses up to java/lang/Object, whose null superName ends the sequence; a
        // direct Object subclass gives [java/lang/Object].
        val supers = generateSequence(read(internalName).superName) { read(it).superName }.toList()
        val allInterfaces = linkedSetOf<String>()
        // Breadth-first over the interfaces of the class and its superclasses, adding each
        // interface's own superinterfaces; the linked set drops repeats and keeps first-seen
        // order.
        val pending = ArrayDeque((listOf(internalName) + supers).flatMap { read(it).interfaces.toList() })
        while (pending.isNotEmpty()) {
            val next = pending.removeFirst()
            if (allInterfaces.add(next)) pending.addAll(read(next).interfaces)
        }
        return object : ClassData {
            override val className = internalName.replace('/', '.')
            override val classAnnotations = emptyList<String>()
            override val interfaces = allInterfaces.map { it.replace('/', '.') }
            override val superClasses = supers.map { it.replace('/', '.') }
        }
    }

    /** "class.method -> hook class.hook" for each call, in [classes], to a hook of the variant's specs. */
    fun hookCalls(variantName: String, classes: Map<String, ByteArray>): List<String> {
        // A variant with no resolved specs has no hooks to report.
        val specList = specs[variantName]?.specs ?: return emptyList()
        // Injection hooks and replacement methods both count, matched by owner and name only.
        val hooks = specList.specsList.map { it.hook.owner to it.hook.name } +
                specList.replacementsList.map { it.replacement.owner to it.replacement.name }
        // The list is sorted so that it doesn't depend on map order.
        return classes.values.flatMap { bytes ->
            val node = ClassNode().also { ClassReader(bytes).accept(it, 0) }
            node.methods.flatMap { method ->
                method.instructions.filterIsInstance<MethodInsnNode>().filter { it.owner to it.name in hooks }
                    .map { "${node.name}.${method.name} -> ${it.owner}.${it.name}" }
            }
        }.sorted()
    }

    /**
     * Writes the merged java resources JAR that the package task reads (the java resources of
     * [dependencyJars], as AGP's merge step would, under a manifest), puts [mapping] where a minified build writes
     * its mapping file, and runs the package task's first action, Heap's. Returns the JAR's entries.
     */
    fun packageVariant(variantName: String, dependencyJars: Collection<File>, mapping: File?): Map<String, ByteArray> {
        // The JAR is written at the variant's merged java resources path, from which the package
        // task reads.
        val mergedJar = File(dir, "build/intermediates/merged_java_res/$variantName/base.jar").apply { parentFile.mkdirs() }
        // written keeps the first copy of a resource found in several jars, since JarOutputStream
        // rejects duplicate entries.
        val written = mutableSetOf<String>()
        val manifest = Manifest().apply { mainAttributes[Attributes.Name.MANIFEST_VERSION] = "1.0" }
        JarOutputStream(mergedJar.outputStream(), manifest).use { out ->
            dependencyJars.forEach { file ->
                JarFile(file).use { jar ->
                    jar.entries().toList().filter { !it.name.endsWith(".class") && written.add(it.name) }.forEach {
                        out.putNextEntry(JarEntry(it.name))
                        jar.getInputStream(it).use { input -> input.copyTo(out) }
                        out.closeEntry()
                    }
                }
            }
        }
        val mappingArtifact = variants.getValue(variantName).artifacts.get(SingleArtifact.OBFUSCATION_MAPPING_FILE)
        // The mapping is copied only when a file is given and the variant offers a mapping
        // artifact.
        if (mapping != null && mappingArtifact.isPresent) {
            mapping.copyTo(mappingArtifact.get().asFile, overwrite = true)
        }
        // For example, freeRelease gives packageFreeRelease.
        val task = project.tasks.getByName("package" + variantName.replaceFirstChar { it.uppercase() })
        task.actions.first().execute(task)
        // The JAR is read back after the action runs, so entries the action added, such as
        // APP_DATA_ENTRY, are returned.
        return JarFile(mergedJar).use { jar -> jar.entries().toList().associate { it.name to jar.getInputStream(it).readBytes() } }
    }
}

/**
 * Runs example/ for one variant: VARIANT SDK_VERSION [MAPPING_FILE], for example
 * `freeRelease 0.2.0 example/mapping.txt`.
 */
fun main(args: Array<String>) {
    // Gradle leaves worker threads running, so the example ends the JVM itself.
    exitProcess(if (runCatching { runExample(args) }.onFailure { it.printStackTrace() }.isSuccess) 0 else 1)
}

/**
 * Runs the steps in build order: publish, evaluate and resolve, then instrument and package
 * against the resolved jars.
 */
private fun runExample(args: Array<String>) {
    // Fewer than two arguments throw here, which main turns into exit code 1.
    val (variantName, sdkVersion) = args
    // heapSdkVersion lets the example's script refer to the version that is published next.
    val build = ExampleBuild(File("example/build.gradle").readText(), mapOf("heapSdkVersion" to sdkVersion))
    build.publishSdk(NEW_SDK, sdkVersion)
    build.evaluate()
    val jars = build.resolve(variantName)
    // A variant missing from the maps prints null.
    println("Merged Heap config of $variantName: ${build.configs[variantName]?.toStringWithDefaults()}")
    println("Resolved instrumentation specs of $variantName:\n${build.specs[variantName]?.specs}")
    // The example's sources are compiled fresh against android.jar, then instrumented with the
    // resolved jars as dependencies.
    val classes = build.instrument(variantName, compileJava(File("example/src"), listOf(androidJar)), jars)
    val output = File(build.dir, "build/intermediates/classes/$variantName/heap")
    classes.forEach { (name, bytes) -> File(output, "$name.class").apply { parentFile.mkdirs() }.writeBytes(bytes) }
    println("Instrumented classes written to $output. Hook calls:")
    build.hookCalls(variantName, classes).forEach { println("  $it") }
    // The optional third argument is the mapping file; without it no mapping is copied.
    val entries = build.packageVariant(variantName, jars, args.getOrNull(2)?.let(::File))
    // getValue fails when packaging left no app data entry.
    println("AppData in the packaged JAR:\n${AppData.parseFrom(entries.getValue(APP_DATA_ENTRY))}")
    println("Class mappings in the packaged JAR:\n${entries[CLASS_MAPPINGS_ENTRY]?.decodeToString() ?: "(none)"}")
}
