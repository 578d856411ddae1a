package com.example.stubs.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric runner for tests that reach the door over Wi-Fi: registers the host's Network
 * shadow (ShadowNetworkDns) once for every such test; robolectric.properties still applies on top.
 */
public final class DoorTestRunner extends RobolectricTestRunner {
    public DoorTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Class<?>[] getExtraShadows(FrameworkMethod method) {
        return new Class<?>[] {ShadowNetworkDns.class};
    }
}
