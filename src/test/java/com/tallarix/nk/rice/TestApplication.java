/*
 * Equinox application that starts the host workbench. Once startup is done, it runs every *Test
 * class found in this bundle on a separate thread, then closes the workbench and turns the counts
 * into the exit code. Tests run off the UI thread so they can drive it through Ui without
 * blocking. createAndRunWorkbench returns only after the workbench closes, so the summary line is
 * printed after all tests.
 */
package com.tallarix.nk.rice;

import com.tallarix.rice.dashboardsuite.host.HostWorkbenchAdvisor;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.engine.JupiterTestEngine;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.launcher.Launcher;
import org.junit.platform.launcher.TestExecutionListener;
import org.junit.platform.launcher.TestIdentifier;
import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.launcher.core.LauncherConfig;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Runs the JUnit tests of this fragment inside the started host workbench, then closes it. Prints
 * one line a test and a closing "N passed, N failed"; exits with 1 when a test failed.
 */
public class TestApplication implements IApplication
{
	/**
	 * Counted by the listener on the test thread and read in start only after the workbench has
	 * closed.
	 */
	private int passed;

	/**
	 * Also counts failed containers and one for any exception thrown out of runTests.
	 */
	private int failed;

	public Object start(IApplicationContext context) throws Exception
	{
		Display display = PlatformUI.createDisplay();
		PlatformUI.createAndRunWorkbench(display, new HostWorkbenchAdvisor() {
			public void postStartup()
			{
				super.postStartup();
				// A separate thread keeps postStartup from blocking the UI thread the tests need.
				Thread runner = new Thread(() -> {
					try {
						runTests();
					} catch (Throwable t) {
						t.printStackTrace();
						failed++;
					}
					// Closing is posted to the UI thread whatever the outcome, so the workbench
					// does not stay open after a failure.
					display.asyncExec(() -> PlatformUI.getWorkbench().close());
				}, "NK tests");
				runner.start();
			}
		});
		System.out.println(passed + " passed, " + failed + " failed");
		// At least one passed test is required, so a run that found no tests also exits with 1.
		return failed == 0 && passed > 0 ? EXIT_OK : Integer.valueOf(1);
	}

	private void runTests() throws Exception
	{
		Bundle bundle = FrameworkUtil.getBundle(TestApplication.class);
		// The context class loader is set to this bundle's loader so class loading through it
		// during the run sees the test classes.
		Thread.currentThread().setContextClassLoader(TestApplication.class.getClassLoader());
		LauncherDiscoveryRequestBuilder request = LauncherDiscoveryRequestBuilder.request();
		List<String> names = new ArrayList<>();
		// findEntries searches recursively and may answer null when nothing matches, hence the
		// null check.
		for (Enumeration<URL> e = bundle.findEntries("/", "*Test.class", true); e != null && e.hasMoreElements();) {
			String path = e.nextElement().getPath();
			// An entry path such as /com/x/FooTest.class becomes com.x.FooTest: the leading slash
			// and .class are cut off and slashes become dots.
			names.add(path.substring(1, path.length() - ".class".length()).replace('/', '.'));
		}
		// Sorted so classes are selected in name order.
		names.sort(null);
		for (String name : names) {
			request.selectors(DiscoverySelectors.selectClass(bundle.loadClass(name)));
		}
		// Auto-registration is switched off throughout, so the launcher uses only the Jupiter
		// engine added here and the listener passed below.
		Launcher launcher = LauncherFactory.create(LauncherConfig.builder().enableTestEngineAutoRegistration(false)
				.enableLauncherSessionListenerAutoRegistration(false).enableLauncherDiscoveryListenerAutoRegistration(false)
				.enablePostDiscoveryFilterAutoRegistration(false).enableTestExecutionListenerAutoRegistration(false)
				.addTestEngines(new JupiterTestEngine()).build());
		launcher.execute(request.build(), new TestExecutionListener() {
			public void executionFinished(TestIdentifier id, TestExecutionResult result)
			{
				// Containers such as test classes are counted only when they fail, for example in
				// class-level setup.
				if (!id.isTest()) {
					if (result.getStatus() != TestExecutionResult.Status.SUCCESSFUL) {
						failed++;
						System.out.println("FAILED " + id.getDisplayName() + ": " + result.getThrowable().orElse(null));
					}
					return;
				}
				if (result.getStatus() == TestExecutionResult.Status.SUCCESSFUL) {
					passed++;
					System.out.println("passed " + id.getLegacyReportingName());
				} else {
					failed++;
					System.out.println("FAILED " + id.getLegacyReportingName());
					result.getThrowable().ifPresent(Throwable::printStackTrace);
				}
			}
		});
	}

	/**
	 * Nothing to stop; the application ends when start returns.
	 */
	public void stop()
	{
	}
}
