/*
 * Buffers the class, then at visitEnd finds the LambdaMetafactory invokedynamics whose interface
 * method matches a spec and whose implementation lives in this class. It prepends the hook call to
 * each such implementation and replays the node downstream.
 */
package io.heap.gradle.instrumentation.inspector

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.ClassContext
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.Handle
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.InvokeDynamicInsnNode
import org.objectweb.asm.tree.MethodNode

/**
 * Calls an injection spec's hook at the start of the implementation method of each lambda or
 * method reference, in the visited class, whose functional interface method is the spec's target.
 */
abstract class LambdaClassInspectorFactory :
    HeapClassInspectorFactory(),
    AsmClassVisitorFactory<HeapInstrumentationParameters> {

    override fun createClassVisitor(classContext: ClassContext, nextClassVisitor: ClassVisitor): ClassVisitor {
        val specs = specs?.specsList.orEmpty()
        if (specs.isEmpty()) {
            return nextClassVisitor
        }
        // The whole class is read first, since an implementation method may come before the
        // invokedynamic that names it.
        return object : ClassNode(Opcodes.ASM9) {
            override fun visitEnd() {
                super.visitEnd()
                val hookCalls = methods.flatMap { it.instructions.filterIsInstance<InvokeDynamicInsnNode>() }
                    .filter { it.bsm.owner == LAMBDA_METAFACTORY }
                    .flatMap { indy ->
                        val interfaceMethodType = indy.bsmArgs[0] as Type
                        val implementation = indy.bsmArgs[1] as Handle
                        // The invokedynamic returns the functional interface, so the return type
                        // of its descriptor names the interface.
                        val interfaceName = Type.getReturnType(indy.desc).internalName
                        specs.filter {
                            // An implementation in another class, such as a method reference to a
                            // library method, can't be edited here and gets no hook.
                            implementation.owner == name &&
                                    it.target.owner == interfaceName &&
                                    it.target.name == indy.name &&
                                    it.target.methodDescriptor == interfaceMethodType.descriptor
                        }.map { Triple(implementation, interfaceMethodType, it.hook) }
                    }.distinct()
                // After distinct, an implementation named by several invokedynamics with the same
                // spec is hooked once.
                hookCalls.forEach { (implementation, interfaceMethodType, hook) ->
                    val method = methods.firstOrNull { it.name == implementation.name && it.desc == implementation.desc }
                        ?: return@forEach
                    // The interface method's arguments are the implementation's last ones, after the
                    // captured values; an unbound method reference takes the first as its receiver.
                    val receiver = if (method.access and Opcodes.ACC_STATIC == 0) listOf(Type.getObjectType(name)) else emptyList()
                    val locals = receiver + Type.getArgumentTypes(method.desc)
                    val interfaceArguments = interfaceMethodType.argumentTypes
                    // For a static implementation (String, View) with interface type (View),
                    // dropping one type leaves String, so View loads from local 1. An instance
                    // implementation adds this and starts one slot later.
                    val firstLocal = locals.dropLast(interfaceArguments.size).sumOf { it.size }
                    val call = MethodNode()
                    call.visitHookCall(hook, interfaceArguments, firstLocal)
                    // insert with no anchor places the call before the first instruction, so the
                    // hook runs first.
                    method.instructions.insert(call.instructions)
                }
                // ClassNode forwards nothing by itself, so without this replay the next visitor
                // would get no class.
                accept(nextClassVisitor)
            }
        }
    }

    private companion object {
        const val LAMBDA_METAFACTORY = "java/lang/invoke/LambdaMetafactory"
    }
}
