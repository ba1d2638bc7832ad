package ua.com.peltador.bluetooth_chess;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Sugar 1.3 finds its entity classes with {@code new DexFile(applicationInfo.sourceDir).entries()}, keeping those under
 * the DOMAIN_PACKAGE_NAME meta-data. Under Robolectric there is no APK (sourceDir is null) and no dex, so here
 * "the dex" is the class directory the application class was loaded from (target/classes: the app's classes plus
 * every AAR's classes.jar, i.e. what the APK's classes.dex would hold). Registered for every test in
 * robolectric.properties.
 */
@Implements(className = "dalvik.system.DexFile")
public class SugarDexFileShadow {

  @Implementation
  protected void __constructor__(String fileName) {
    // no dex to open
  }

  @Implementation
  protected Enumeration<String> entries() throws IOException, URISyntaxException {
    String res = RuntimeEnvironment.getApplication().getClass().getName().replace('.', '/') + ".class";
    URL url = SugarDexFileShadow.class.getClassLoader().getResource(res);
    if (url == null || !"file".equals(url.getProtocol())) {
      return Collections.emptyEnumeration();
    }
    String file = Paths.get(url.toURI()).toString();
    Path root = Paths.get(file.substring(0, file.length() - res.length()));
    try (Stream<Path> s = Files.walk(root)) {
      List<String> names = s.map(p -> root.relativize(p).toString())
          .filter(n -> n.endsWith(".class"))
          .map(n -> n.substring(0, n.length() - 6).replace(File.separatorChar, '.'))
          .collect(Collectors.toList());
      return Collections.enumeration(names);
    } catch (UncheckedIOException e) {
      throw e.getCause();
    }
  }
}
