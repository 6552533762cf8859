package com.tallarix.nk.rice;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.tallarix.nk.model.NKImageService;
import com.tallarix.nk.swingutils.NKEditorFactoryService;

import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;

class NKActivatorTest
{
	@Test
	void pluginIsActiveWithItsServicesRegistered()
	{
		NKActivator activator = NKActivator.getDefault();
		assertNotNull(activator);
		BundleContext context = activator.getBundle().getBundleContext();
		assertSame(activator.getImageService(), context.getService(context.getServiceReference(NKImageService.class)));
		assertSame(activator.getEditorService(), context.getService(context.getServiceReference(NKEditorFactoryService.class)));
		assertNotNull(activator.getConnectionManager());
	}
}
