/*
 * Start of the host dashboard stand-in: runs Equinox with every bundle in the plugins folder beside
 * this jar and the host application (or the one named by -Declipse.application).
 */
package com.tallarix.rice.dashboardsuite.launcher;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.eclipse.core.runtime.adaptor.EclipseStarter;

public final class Launcher
{
	public static void main(String[] args) throws Exception
	{
		Path home = Path.of(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
		Path work = Path.of(System.getProperty("nk.work", home.resolve("work").toString())).toAbsolutePath();
		// SWT and AWT write their own files under user.home: keep them in the work folder.
		System.setProperty("user.home", work.resolve("home").toString());

		List<Path> folders = new ArrayList<>();
		folders.add(home.resolve("plugins"));
		String extra = System.getProperty("nk.extraBundles");
		if (extra != null) {
			for (String folder : extra.split(File.pathSeparator)) {
				folders.add(Path.of(folder));
			}
		}
		StringBuilder bundles = new StringBuilder();
		for (Path folder : folders) {
			try (Stream<Path> jars = Files.list(folder)) {
				for (Path jar : (Iterable<Path>) jars.filter(p -> p.toString().endsWith(".jar")).sorted()::iterator) {
					String name = jar.getFileName().toString();
					bundles.append(bundles.length() == 0 ? "" : ",").append("reference:").append(jar.toUri());
					if (name.startsWith("org.apache.felix.scr")) {
						bundles.append("@start");
					}
				}
			}
		}

		Map<String, String> props = new HashMap<>();
		props.put("osgi.bundles", bundles.toString());
		props.put("osgi.install.area", home.toUri().toString());
		props.put("osgi.configuration.area", work.resolve("configuration").toUri().toString());
		props.put("osgi.instance.area", work.resolve("workspace").toUri().toString());
		props.put("osgi.user.area", work.resolve("user").toUri().toString());
		props.put("osgi.clean", "true");
		props.put("eclipse.consoleLog", "true");
		// slf4j-api asks for a service loader mediator and a logging provider; with neither it logs
		// nowhere, which is all the program needs.
		props.put("org.osgi.framework.system.capabilities.extra", "osgi.extender;osgi.extender=\"osgi.serviceloader.processor\";version:Version=\"1.0\","
				+ "osgi.serviceloader;osgi.serviceloader=\"org.slf4j.spi.SLF4JServiceProvider\"");
		props.put("eclipse.application", System.getProperty("eclipse.application", "com.tallarix.rice.dashboardsuite.application"));
		EclipseStarter.setInitialProperties(props);
		Object result = EclipseStarter.run(args, null);
		EclipseStarter.shutdown();
		System.exit(result instanceof Integer ? (Integer) result : 0);
	}
}
