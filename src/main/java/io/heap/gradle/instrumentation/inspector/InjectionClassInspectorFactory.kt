/*
 * Keeps only the specs whose target owner is among the class's superclasses or interfaces. It then
 * wraps each method whose name and descriptor match one of them, so that its hooks run on entry.
 */
package io.heap.gradle.instrumentation.inspector

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.ClassContext
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type

/**
 * Calls an injection spec's hook at the entry of the target method in each class that extends or
 * implements the spec's target type.
 */
abstract class InjectionClassInspectorFactory :
    HeapClassInspectorFactory(),
    AsmClassVisitorFactory<HeapInstrumentationParameters> {

    override fun createClassVisitor(classContext: ClassContext, nextClassVisitor: ClassVisitor): ClassVisitor {
        val classData = classContext.currentClassData
        val supertypes = classData.superClasses + classData.interfaces
        // Spec owners are slashed internal names and ClassData uses dots, hence the replace.
        val classSpecs = specs?.specsList.orEmpty().filter { it.target.owner.replace('/', '.') in supertypes }
        if (classSpecs.isEmpty()) {
            return nextClassVisitor
        }
        return methodsVisitor(nextClassVisitor) { access, name, descriptor, methodVisitor ->
            val methodSpecs = classSpecs.filter { it.target.name == name && it.target.methodDescriptor == descriptor }
            // Abstract methods have no code to prepend to, and static ones have no receiver in
            // slot 0, so both stay as they are.
            if (methodSpecs.isEmpty() || access and (Opcodes.ACC_ABSTRACT or Opcodes.ACC_STATIC) != 0) {
                methodVisitor
            } else {
                object : MethodVisitor(Opcodes.ASM9, methodVisitor) {
                    override fun visitCode() {
                        super.visitCode()
                        // Arguments start at local 1, past this in slot 0; there is one hook call
                        // per matching spec, in spec order.
                        methodSpecs.forEach { visitHookCall(it.hook, Type.getArgumentTypes(descriptor), 1) }
                    }
                }
            }
        }
    }
}
