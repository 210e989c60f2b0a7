package com.jalvoro.javaclient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvoro.stub.LaunchSide;
import com.jalvoro.stub.StandInSwitch;
import com.main.Main;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.jdesktop.layout.GroupLayout;
import org.junit.jupiter.api.Test;

// the switch asks for a second client: the local client service starts a second copy of the program
// with "1=host 2=port 3=user 4=session", and that copy logs in to the switch with them
class LocalServiceTest {

    @Test
    void theSwitchLaunchesASecondClient() throws Exception {
        File tmp = Files.createTempDirectory("javaclient").toFile();
        System.setProperty("java.io.tmpdir", tmp.getPath());
        StandInSwitch sw = new StandInSwitch(0, "admin", "secret", 0x62);
        sw.start();
        AppContext.initialize();
        ProductConfig product = AppContext.getInstance().getDeviceTag();
        // the program runs from its jar, which the service keeps in the temporary folder and starts from there
        File jar = new File(tmp, "JavaClient." + product.getProductName() + "." + AppContext.getProtocolVersion() + ".jar");
        writeProgramJar(jar);
        ConnectRequest req = new ConnectRequest();
        req.parseArguments(new String[] { "-a", "127.0.0.1", "-n", "" + sw.getLocalPort(), "-u", "admin", "-p", "secret" });
        req.setDeviceTag(product);
        assertEquals(0, new ViewerController(product.createController(), null).connect(req));

        String token = LaunchSide.of(sw).askForSecondClient();
        try {
            // the switch takes the second client's login only from this user, with the token it handed out,
            // on its own address and port: the four parameters the second client was started with
            String login = StandInSession.nextEvent(sw, e -> e.startsWith("second client's login"), 30000);
            assertEquals("second client's login: session " + token, login);
        } finally {
            ProcessHandle.current().children().forEach(ProcessHandle::destroy);
            jar.delete();
        }
    }

    // the built program as one jar: its classes, swing-layout on the class path, com.main.Main to start
    static void writeProgramJar(File jar) throws Exception {
        Path classes = Paths.get(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Main.class.getName());
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH,
                GroupLayout.class.getProtectionDomain().getCodeSource().getLocation().toString());
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
                Stream<Path> files = Files.walk(classes)) {
            for (Iterator<Path> i = files.filter(Files::isRegularFile).iterator(); i.hasNext();) {
                Path file = i.next();
                out.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, out);
                out.closeEntry();
            }
        }
    }
}
