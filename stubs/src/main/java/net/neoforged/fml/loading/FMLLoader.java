// Stand-in for the loader: loads the mod on the classpath as NeoForge would (mods.toml, mixin configs, @Mod classes).
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

public final class FMLLoader {
    private static final String TOML = "META-INF/neoforge.mods.toml";
    private static final String MOD = "Lnet/neoforged/fml/common/Mod;";
    /** The sides loaded in this process: normally one; tests may add the other's own classes. */
    private static final Set<Dist> loaded = EnumSet.noneOf(Dist.class);
    private static ModContainer container;
    private static List<String> mixinConfigs;
    private static Path root;

    private FMLLoader() {}

    /**
     * Sets this process's game dir (and creates its config dir), then, once per side: reads
     * neoforge.mods.toml, registers its mixin configs, constructs the mod's {@code @Mod} classes for
     * this side and posts the registration events on the mod bus.
     */
    public static synchronized void load(Dist side, Path gameDir) {
        FMLPaths.setGameDir(gameDir);
        try {
            Files.createDirectories(FMLPaths.CONFIGDIR.get());
            if (!loaded.add(side)) return;
            boolean first = container == null;
            if (first) {
                URL url = FMLLoader.class.getClassLoader().getResource(TOML);
                if (url == null) throw new IllegalStateException("No " + TOML + " on the classpath");
                String toml;
                try (InputStream in = url.openStream()) { toml = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
                container = new ModContainer(
                        new ModContainer.ModInfo(value(toml, "modId").get(0), value(toml, "version").get(0)), IEventBus.create());
                ModList.get().add(container);
                mixinConfigs = value(toml, "config");
                root = Path.of(url.toURI()).getParent().getParent();
            }
            for (String config : mixinConfigs) Mixins.addConfig(config, side, first);
            for (Class<?> c : modClasses(root, container.getModId(), side, first)) construct(c, container, side);
            if (side == Dist.CLIENT) container.getEventBus().post(new RegisterKeyMappingsEvent());
            // Only these registration events are posted, where NeoForge posts many more during
            // loading.
            container.getEventBus().post(new RegisterPayloadHandlersEvent());
        } catch (Exception e) {
            throw new IllegalStateException("Loading the mod failed", e);
        }
    }

    private static List<String> value(String toml, String key) {
        List<String> out = new ArrayList<>();
        Matcher m = Pattern.compile("(?m)^\\s*" + key + "\\s*=\\s*\"([^\"]*)\"").matcher(toml);
        while (m.find()) out.add(m.group(1));
        return out;
    }

    /** The classes under the mod's classpath root annotated {@code @Mod(modId)} for this side (and common ones when first), common ones first. */
    private static List<Class<?>> modClasses(Path root, String modId, Dist side, boolean common) throws IOException, ClassNotFoundException {
        List<String[]> found = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                ClassNode node = new ClassNode();
                new ClassReader(Files.readAllBytes(p)).accept(node, ClassReader.SKIP_CODE);
                if (node.visibleAnnotations == null) continue;
                for (AnnotationNode a : node.visibleAnnotations) {
                    if (!a.desc.equals(MOD)) continue;
                    Map<String, Object> v = Mixins.values(a);
                    @SuppressWarnings("unchecked") List<String[]> dists = (List<String[]>) v.getOrDefault("dist", List.of());
                    if (modId.equals(v.get("value")) && (dists.isEmpty() ? common : dists.stream().anyMatch(d -> d[1].equals(side.name()))))
                        found.add(new String[] {dists.isEmpty() ? "0" : "1", node.name.replace('/', '.')});
                }
            }
        }
        found.sort((a, b) -> Arrays.compare(a, b));
        List<Class<?>> out = new ArrayList<>();
        for (String[] f : found) out.add(Class.forName(f[1]));
        return out;
    }

    /** Calls the mod's constructor, giving each parameter by type: the mod bus, the container or the dist. */
    private static void construct(Class<?> c, ModContainer container, Dist side) throws ReflectiveOperationException {
        // Any parameter type other than IEventBus or Dist gets the container, where NeoForge
        // rejects unsupported types.
        Constructor<?> ctor = c.getDeclaredConstructors()[0];
        Object[] args = Arrays.stream(ctor.getParameterTypes())
                .map(t -> t == IEventBus.class ? container.getEventBus() : t == Dist.class ? side : container).toArray();
        ctor.setAccessible(true);
        ctor.newInstance(args);
    }
}
