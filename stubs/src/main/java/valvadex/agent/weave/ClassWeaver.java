// Stand-in for the monitoring agent: merges a plug-in's @Weaving class (the twin) into the library
// class of the same name.
package valvadex.agent.weave;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InnerClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.VarInsnNode;

import valvadex.agent.Logger;

public class ClassWeaver implements Opcodes {

	private static final String WEAVING = "Lvalvadex/agent/api/weaving/Weaving;";
	private static final String ORIGIN = "valvadex/agent/api/weaving/OriginMethod";
	private static final String RENAMED = "$valvadex$origin";

	/** The internal name of a class marked @Weaving, or null for any other class. */
	static String twinName(byte[] bytes) {
		ClassNode cn = read(bytes, ClassReader.SKIP_CODE);
		List<AnnotationNode> marks = cn.invisibleAnnotations;
		if (marks != null) {
			for (AnnotationNode a : marks) {
				if (WEAVING.equals(a.desc)) {
					return cn.name;
				}
			}
		}
		return null;
	}

	/**
	 * Fields the twin adds are added. A method both have keeps the original under a private name
	 * and the twin's code takes the original's name and access, each OriginMethod.call() in it
	 * calling the original. Methods only the twin has are added, abstract ones and bridges the
	 * library has skipped. A twin constructor the target has runs its code after super(...) at the
	 * end of the target's; the twin's static initializer runs first. Only maxs are recomputed; the
	 * target's version stays.
	 */
	static byte[] weave(byte[] targetBytes, byte[] twinBytes) {
		ClassNode target = read(targetBytes, ClassReader.EXPAND_FRAMES);
		ClassNode twin = read(twinBytes, ClassReader.EXPAND_FRAMES);
		for (FieldNode f : twin.fields) {
			FieldNode same = field(target, f.name);
			if (same == null) {
				target.fields.add(f);
			} else if (!same.desc.equals(f.desc)) {
				throw new IllegalStateException("field " + f.name + " is " + same.desc + ", the twin has " + f.desc);
			}
		}
		if (twin.innerClasses != null) {
			for (InnerClassNode ic : twin.innerClasses) {
				if (!hasInner(target, ic.name)) {
					target.innerClasses.add(ic);
				}
			}
		}
		for (MethodNode m : twin.methods) {
			MethodNode original = method(target, m.name, m.desc);
			// A bridge the library has is its own, already pointing at the right method.
			if ((m.access & ACC_ABSTRACT) != 0 || ((m.access & ACC_BRIDGE) != 0 && original != null)) {
				continue;
			}
			if (m.name.equals("<clinit>")) {
				if (original == null) {
					target.methods.add(m);
				} else {
					original.instructions.insert(copy(m, m.instructions.getFirst(), original, new FrameNode(F_NEW, 0, null, 0, null)));
					dedupeFrames(original);
				}
			} else if (m.name.equals("<init>")) {
				if (original != null) {
					appendConstructor(target, original, m);
				}
			} else if (original == null) {
				if (callsOrigin(m)) {
					Logger.println("weave", target.name + "." + m.name + m.desc + " has no original in the library, skipped");
				} else {
					target.methods.add(m);
				}
			} else if ((m.access & ACC_SYNTHETIC) != 0) {
				throw new IllegalStateException("the twin's " + m.name + m.desc + " is already in the library class");
			} else {
				original.name = m.name + RENAMED;
				int access = original.access;
				original.access = (access & ~(ACC_PUBLIC | ACC_PROTECTED)) | ACC_PRIVATE;
				m.access = access;
				callOriginal(target.name, m, original);
				target.methods.add(m);
			}
		}
		ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		target.accept(cw);
		return cw.toByteArray();
	}

	private static ClassNode read(byte[] bytes, int flags) {
		ClassNode cn = new ClassNode();
		new ClassReader(bytes).accept(cn, flags);
		return cn;
	}

	private static FieldNode field(ClassNode cn, String name) {
		for (FieldNode f : cn.fields) {
			if (f.name.equals(name)) {
				return f;
			}
		}
		return null;
	}

	private static boolean hasInner(ClassNode cn, String name) {
		for (InnerClassNode ic : cn.innerClasses) {
			if (ic.name.equals(name)) {
				return true;
			}
		}
		return false;
	}

	private static MethodNode method(ClassNode cn, String name, String desc) {
		for (MethodNode m : cn.methods) {
			if (m.name.equals(name) && m.desc.equals(desc)) {
				return m;
			}
		}
		return null;
	}

	private static boolean isOrigin(AbstractInsnNode insn) {
		return insn instanceof MethodInsnNode && ((MethodInsnNode) insn).owner.equals(ORIGIN) && ((MethodInsnNode) insn).name.equals("call");
	}

	private static boolean callsOrigin(MethodNode m) {
		for (AbstractInsnNode insn : m.instructions) {
			if (isOrigin(insn)) {
				return true;
			}
		}
		return false;
	}

	/** Each OriginMethod.call() becomes a call of the original with this and the parameters as they are then, boxed. */
	private static void callOriginal(String owner, MethodNode m, MethodNode original) {
		boolean isStatic = (original.access & ACC_STATIC) != 0;
		Type[] args = Type.getArgumentTypes(m.desc);
		Type ret = Type.getReturnType(m.desc);
		for (AbstractInsnNode insn : m.instructions.toArray()) {
			if (!isOrigin(insn)) {
				continue;
			}
			InsnList call = new InsnList();
			int slot = 0;
			if (!isStatic) {
				call.add(new VarInsnNode(ALOAD, 0));
				slot = 1;
			}
			for (Type t : args) {
				call.add(new VarInsnNode(t.getOpcode(ILOAD), slot));
				slot += t.getSize();
			}
			call.add(new MethodInsnNode(isStatic ? INVOKESTATIC : INVOKESPECIAL, owner, original.name, original.desc, false));
			if (ret.getSort() == Type.VOID) {
				call.add(new InsnNode(ACONST_NULL));
			} else if (ret.getSort() != Type.OBJECT && ret.getSort() != Type.ARRAY) {
				Type boxed = box(ret);
				call.add(new MethodInsnNode(INVOKESTATIC, boxed.getInternalName(), "valueOf", Type.getMethodDescriptor(boxed, ret), false));
			}
			m.instructions.insert(insn, call);
			m.instructions.remove(insn);
		}
	}

	private static Type box(Type t) {
		switch (t.getSort()) {
		case Type.BOOLEAN: return Type.getType(Boolean.class);
		case Type.CHAR: return Type.getType(Character.class);
		case Type.BYTE: return Type.getType(Byte.class);
		case Type.SHORT: return Type.getType(Short.class);
		case Type.INT: return Type.getType(Integer.class);
		case Type.FLOAT: return Type.getType(Float.class);
		case Type.LONG: return Type.getType(Long.class);
		default: return Type.getType(Double.class);
		}
	}

	/** The twin constructor's code after its super(...) call runs before each return of the target's. */
	private static void appendConstructor(ClassNode target, MethodNode original, MethodNode ctor) {
		AbstractInsnNode superCall = superCall(ctor);
		boolean hasCode = false;
		for (AbstractInsnNode i = superCall.getNext(); i != null; i = i.getNext()) {
			hasCode |= i.getOpcode() >= 0 && i.getOpcode() != RETURN;
		}
		if (!hasCode) {
			return;
		}
		List<Object> locals = new ArrayList<Object>();
		locals.add(target.name);
		for (Type t : Type.getArgumentTypes(ctor.desc)) {
			locals.add(frameType(t));
		}
		for (AbstractInsnNode insn : original.instructions.toArray()) {
			if (insn.getOpcode() == RETURN) {
				FrameNode end = new FrameNode(F_NEW, locals.size(), locals.toArray(), 0, new Object[0]);
				original.instructions.insertBefore(insn, copy(ctor, superCall.getNext(), original, end));
			}
		}
		dedupeFrames(original);
	}

	/** The first constructor call on this: the one not paired with a NEW before it. */
	private static AbstractInsnNode superCall(MethodNode ctor) {
		int pending = 0;
		for (AbstractInsnNode insn : ctor.instructions) {
			if (insn.getOpcode() == NEW) {
				pending++;
			} else if (insn.getOpcode() == INVOKESPECIAL && ((MethodInsnNode) insn).name.equals("<init>")) {
				if (pending == 0) {
					return insn;
				}
				pending--;
			}
		}
		throw new IllegalStateException("no super(...) call in the twin's constructor");
	}

	private static Object frameType(Type t) {
		switch (t.getSort()) {
		case Type.BOOLEAN: case Type.CHAR: case Type.BYTE: case Type.SHORT: case Type.INT: return INTEGER;
		case Type.FLOAT: return FLOAT;
		case Type.LONG: return LONG;
		case Type.DOUBLE: return DOUBLE;
		case Type.ARRAY: return t.getDescriptor();
		default: return t.getInternalName();
		}
	}

	/**
	 * A copy of the source method's code from the given instruction on, its returns turned into
	 * jumps to its end, where the given frame stands; its handlers go to the destination method.
	 */
	private static InsnList copy(MethodNode source, AbstractInsnNode from, MethodNode destination, FrameNode endFrame) {
		Map<LabelNode, LabelNode> labels = new HashMap<LabelNode, LabelNode>();
		for (AbstractInsnNode insn : source.instructions) {
			if (insn instanceof LabelNode) {
				labels.put((LabelNode) insn, new LabelNode());
			}
		}
		LabelNode end = new LabelNode();
		InsnList out = new InsnList();
		for (AbstractInsnNode insn = from; insn != null; insn = insn.getNext()) {
			out.add(insn.getOpcode() == RETURN ? new JumpInsnNode(GOTO, end) : insn.clone(labels));
		}
		if (out.getLast() != null && out.getLast().getOpcode() == GOTO && ((JumpInsnNode) out.getLast()).label == end) {
			out.remove(out.getLast());
		}
		out.add(end);
		out.add(endFrame);
		for (TryCatchBlockNode tcb : source.tryCatchBlocks) {
			if (out.contains(labels.get(tcb.start))) {
				destination.tryCatchBlocks.add(new TryCatchBlockNode(labels.get(tcb.start), labels.get(tcb.end), labels.get(tcb.handler), tcb.type));
			}
		}
		return out;
	}

	/** Of two frames with no instruction between them only the later one is kept. */
	private static void dedupeFrames(MethodNode m) {
		FrameNode last = null;
		for (AbstractInsnNode insn : m.instructions.toArray()) {
			if (insn instanceof FrameNode) {
				if (last != null) {
					m.instructions.remove(last);
				}
				last = (FrameNode) insn;
			} else if (insn.getOpcode() >= 0) {
				last = null;
			}
		}
	}
}
