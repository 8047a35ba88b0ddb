// Stand-in for the monitoring agent: its start. The agent argument names the plug-in's jar or
// classes folder; the plug-in's @Weaving classes are merged into the library classes of the same
// name as those load.
package valvadex.agent.weave;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import valvadex.agent.Logger;

public class WeaveAgent implements ClassFileTransformer {

	/** The twins' bytes by internal class name. */
	private final Map<String, byte[]> twins = new ConcurrentHashMap<String, byte[]>();

	public static void premain(String args, Instrumentation inst) throws IOException {
		if (args == null || args.isEmpty()) {
			Logger.println("weave", "no plug-in given: -javaagent:<agent jar>=<plug-in jar or classes folder>");
			return;
		}
		WeaveAgent agent = new WeaveAgent();
		File plugin = new File(args);
		if (plugin.isDirectory()) {
			try (Stream<Path> files = Files.walk(plugin.toPath())) {
				for (Path p : files.filter(f -> f.toString().endsWith(".class")).collect(Collectors.toList())) {
					agent.scan(Files.readAllBytes(p));
				}
			}
		} else {
			JarFile jar = new JarFile(plugin);
			inst.appendToSystemClassLoaderSearch(jar);
			for (JarEntry e : Collections.list(jar.entries())) {
				if (e.getName().endsWith(".class")) {
					try (InputStream in = jar.getInputStream(e)) {
						agent.scan(read(in));
					}
				}
			}
		}
		Logger.println("weave", agent.twins.size() + " @Weaving classes from " + plugin);
		inst.addTransformer(agent);
	}

	private void scan(byte[] bytes) {
		String name = ClassWeaver.twinName(bytes);
		if (name != null) {
			twins.put(name, bytes);
		}
	}

	public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
		byte[] twin = className == null ? null : twins.get(className);
		if (twin == null) {
			return null;
		}
		try {
			byte[] target = Arrays.equals(bytes, twin) ? libraryBytes(loader, className, twin) : bytes;
			if (target == null) {
				Logger.println("weave", className + ": only the plug-in's class was found, nothing to weave into");
				return null;
			}
			return ClassWeaver.weave(target, twin);
		} catch (Throwable t) {
			Logger.println("weave", new IllegalStateException("cannot weave " + className + ", it stays as it was", t));
			return null;
		}
	}

	/** When the loader handed over the twin itself, the library's class is its other resource of that name. */
	private static byte[] libraryBytes(ClassLoader loader, String className, byte[] twin) throws IOException {
		ClassLoader cl = loader != null ? loader : ClassLoader.getSystemClassLoader();
		Enumeration<URL> urls = cl.getResources(className + ".class");
		while (urls.hasMoreElements()) {
			try (InputStream in = urls.nextElement().openStream()) {
				byte[] b = read(in);
				if (!Arrays.equals(b, twin)) {
					return b;
				}
			}
		}
		return null;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
