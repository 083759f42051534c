// Stand-in for the loader's mixin service: the stand-in methods that mixins target call head() first,
// which runs the listed mixins' @Inject(at = @At("HEAD")) handlers with a real CallbackInfo.
package net.neoforged.fml.loading;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.neoforged.api.distmarker.Dist;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class Mixins {
    private static final Logger LOG = LoggerFactory.getLogger("Mixins");

    /** One HEAD handler: its mixin class and method (by name and descriptor), resolved on first use. */
    private static final class Handler {
        final String mixin, name, desc;
        final boolean cancellable;
        Method method;
        Object instance;

        Handler(String mixin, String name, String desc, boolean cancellable) {
            this.mixin = mixin; this.name = name; this.desc = desc; this.cancellable = cancellable;
        }
    }

    /** Key: target class name + "." + target method name. */
    private static final Map<String, List<Handler>> HANDLERS = new ConcurrentHashMap<>();

    private Mixins() {}

    /** Reads a mixin config and indexes the HEAD injections of its side's list (and of "mixins" when common). */
    static void addConfig(String name, Dist side, boolean common) throws Exception {
        JsonObject cfg;
        try (InputStream in = Mixins.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) throw new IllegalStateException("Mixin config " + name + " not found");
            cfg = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String pkg = cfg.get("package").getAsString();
        for (String list : new String[] {"mixins", side == Dist.CLIENT ? "client" : "server"}) {
            if (!cfg.has(list) || list.equals("mixins") && !common) continue;
            for (var e : cfg.getAsJsonArray(list)) scan(pkg + "." + e.getAsString());
        }
    }

    private static void scan(String mixin) throws Exception {
        ClassNode node = new ClassNode();
        try (InputStream in = Mixins.class.getClassLoader().getResourceAsStream(mixin.replace('.', '/') + ".class")) {
            if (in == null) { LOG.warn("Mixin {} is not in the build; skipped", mixin); return; }
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        }
        List<String> targets = new java.util.ArrayList<>();
        for (AnnotationNode a : annotations(node.invisibleAnnotations, node.visibleAnnotations)) {
            if (!a.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;")) continue;
            Map<String, Object> v = values(a);
            for (Object t : (List<?>) v.getOrDefault("value", List.of())) targets.add(((Type) t).getClassName());
            for (Object t : (List<?>) v.getOrDefault("targets", List.of())) targets.add(((String) t).replace('/', '.'));
        }
        for (MethodNode m : node.methods) {
            for (AnnotationNode a : annotations(m.invisibleAnnotations, m.visibleAnnotations)) {
                if (!a.desc.equals("Lorg/spongepowered/asm/mixin/injection/Inject;")) continue;
                Map<String, Object> v = values(a);
                for (Object at : (List<?>) v.get("at")) {
                    if (!"HEAD".equals(values((AnnotationNode) at).get("value"))) throw new IllegalStateException(
                            "Only @At(\"HEAD\") is supported: " + mixin + "." + m.name);
                }
                for (Object target : (List<?>) v.get("method")) {
                    // Drops the descriptor, so the handler runs for every overload of that name,
                    // where real Mixin can target one overload.
                    String method = ((String) target).split("\\(")[0];
                    Handler h = new Handler(mixin, m.name, m.desc, Boolean.TRUE.equals(v.get("cancellable")));
                    // Handlers run in the order the configs and mixins were scanned; mixin
                    // priority, which real Mixin uses to order its mixins, is ignored here.
                    for (String t : targets) HANDLERS.computeIfAbsent(t + "." + method, k -> new CopyOnWriteArrayList<>()).add(h);
                }
            }
        }
    }

    @SafeVarargs
    private static List<AnnotationNode> annotations(List<AnnotationNode>... lists) {
        List<AnnotationNode> out = new java.util.ArrayList<>();
        for (List<AnnotationNode> l : lists) if (l != null) out.addAll(l);
        return out;
    }

    /** An ASM annotation's name/value pairs as a map (enums as {desc, name}). */
    static Map<String, Object> values(AnnotationNode a) {
        Map<String, Object> out = new HashMap<>();
        if (a.values != null) for (int i = 0; i < a.values.size(); i += 2) out.put((String) a.values.get(i), a.values.get(i + 1));
        return out;
    }

    /**
     * Runs the HEAD handlers injected into {@code self}'s {@code method}, in config order, with the
     * method's arguments and one CallbackInfo. True when one cancelled, so the caller skips its body.
     */
    public static boolean head(Object self, String method, Object... args) {
        // Also runs handlers aimed at a superclass's method of the same name, so a mixin on a base
        // method fires for subclass overrides that call head; real Mixin injects only into the
        // targeted class's own method.
        for (Class<?> c = self.getClass(); c != null; c = c.getSuperclass()) {
            List<Handler> hs = HANDLERS.get(c.getName() + "." + method);
            if (hs == null) continue;
            for (Handler h : hs) {
                CallbackInfo ci = new CallbackInfo(method, h.cancellable);
                try {
                    Method m = resolve(h);
                    // The handler takes the target's arguments (or none of them), then the CallbackInfo.
                    Object[] full = java.util.Arrays.copyOf(args, m.getParameterCount());
                    full[full.length - 1] = ci;
                    m.invoke(h.instance, full);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException re) throw re;
                    throw new IllegalStateException(e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                if (ci.isCancelled()) return true;
            }
        }
        return false;
    }

    private static synchronized Method resolve(Handler h) throws ReflectiveOperationException {
        if (h.method != null) return h.method;
        Class<?> c = Class.forName(h.mixin);
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(h.name) && Type.getMethodDescriptor(m).equals(h.desc)) h.method = m;
        }
        if (h.method == null) throw new NoSuchMethodException(h.mixin + "." + h.name + h.desc);
        h.method.setAccessible(true);
        // A non-static handler runs on its own instance of the mixin class, made once and shared,
        // so its this is never the target object; real Mixin merges the handler into the target
        // class, where this is the target, and never instantiates the mixin.
        if (!Modifier.isStatic(h.method.getModifiers())) h.instance = instantiate(c);
        return h.method;
    }

    /** An instance of the mixin class; an abstract one gets a generated concrete subclass. */
    private static Object instantiate(Class<?> c) throws ReflectiveOperationException {
        if (Modifier.isAbstract(c.getModifiers())) {
            String name = Type.getInternalName(c) + "$Applied";
            ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS);
            cw.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, name, null, Type.getInternalName(c), null);
            GeneratorAdapter ctor = new GeneratorAdapter(Opcodes.ACC_PUBLIC,
                    org.objectweb.asm.commons.Method.getMethod("void <init> ()"), null, null, cw);
            ctor.loadThis();
            ctor.invokeConstructor(Type.getType(c), org.objectweb.asm.commons.Method.getMethod("void <init> ()"));
            ctor.returnValue();
            ctor.endMethod();
            cw.visitEnd();
            c = MethodHandles.privateLookupIn(c, MethodHandles.lookup()).defineClass(cw.toByteArray());
        }
        var ctor = c.getDeclaredConstructor();
        ctor.setAccessible(true);
        return ctor.newInstance();
    }
}
