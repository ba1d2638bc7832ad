package ua.com.peltador.bluetooth_chess;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.util.inject.Injector;

/**
 * RobolectricTestRunner whose sandboxes install the manifest's ContentProviders when the application starts, as
 * Android does (so FirebaseInitProvider creates the default FirebaseApp and FacebookInitProvider initialises the
 * Facebook SDK). Robolectric 4.18.1 has the code for that (AndroidTestEnvironment#setInstallContentProviders) but its
 * own runner never switches it on. Uses Robolectric internals (org.robolectric.internal / .android.internal): tied
 * to the pinned 4.18.1. The injector is static so that all test classes share one sandbox cache.
 */
public class AppTestRunner extends RobolectricTestRunner {
  private static final Injector INJECTOR = defaultInjector()
      .bind(AndroidSandbox.TestEnvironmentSpec.class, new AndroidSandbox.TestEnvironmentSpec(ProvidersTestEnvironment.class))
      .build();

  public AppTestRunner(Class<?> testClass) throws InitializationError {
    super(testClass, INJECTOR);
  }
}
