/*
 * Runs three build tools on temporary folders, the message merge, the version script launched as
 * its own JVM, and the splash stamper, and checks the files they write.
 */
package com.jf.serialscreen.rcp.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BuildToolsTest {

    /**
     * The target messages.properties gets the OEM text after a marker, messages_zh is copied in
     * though the target had none, and other.properties, with no OEM twin, is deleted.
     */
    @Test
    void mergeNlsPutsTheOemTextsLastAndDropsTargetFilesWithoutOne(@TempDir Path temp) throws Exception {
        Path oem = Files.createDirectories(temp.resolve("oem"));
        Path target = Files.createDirectories(temp.resolve("target"));
        Files.writeString(oem.resolve("messages.properties"), "AppName=OEM IDE");
        Files.writeString(oem.resolve("messages_zh.properties"), "AppName=OEM");
        Files.writeString(target.resolve("messages.properties"), "AppName=IDE");
        Files.writeString(target.resolve("other.properties"), "x=1");

        MergeNls.main(new String[] { oem.toString(), target.toString() });

        assertEquals("AppName=IDE\n\n### OEM PATCH ###\nAppName=OEM IDE", Files.readString(target.resolve("messages.properties")));
        assertEquals("AppName=OEM", Files.readString(target.resolve("messages_zh.properties")));
        assertFalse(Files.exists(target.resolve("other.properties")));

        // no OEM folder: the target stays as it is
        MergeNls.main(new String[] { temp.resolve("none").toString(), target.toString() });
        // The zh file keeps its merged content, showing that a missing OEM folder leaves the
        // target untouched.
        assertEquals("AppName=OEM", Files.readString(target.resolve("messages_zh.properties")));
    }

    @Test
    void versionScriptWritesVersionInfoBesideTheBundlesFolder(@TempDir Path temp) throws Exception {
        // the script's class under <root>/bundles/rcp, the service jar in its lib/; the root's name has a space
        temp = Files.createDirectories(temp.resolve("build dir"));
        // Lays out root/bundles/rcp so the script writes into root/releng/repository.
        Path rcp = temp.resolve("bundles/rcp");
        Path classFile = rcp.resolve("com/jf/serialscreen/rcp/build/VersionScript.class");
        Files.createDirectories(classFile.getParent());
        // Only the compiled class is copied, so the child JVM runs the script alone on this
        // classpath.
        Files.copy(Path.of(VersionScript.class.getResource("VersionScript.class").toURI()), classFile);
        Files.createDirectories(rcp.resolve("lib"));
        // Service jar whose application.properties gives version 2.1.0 and code 7.
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(rcp.resolve("lib/zk-service.jar")))) {
            jar.putNextEntry(new JarEntry("application.properties"));
            jar.write("versioninfo.version=2.1.0\nversioninfo.ideVersionCode=7\n".getBytes(StandardCharsets.UTF_8));
        }
        Files.createDirectories(temp.resolve("releng/repository"));

        // Arguments are the build qualifier and the rcp folder; inheritIO shows the child's output
        // in the test log.
        Process script = new ProcessBuilder("java", "-cp", rcp.toString(), VersionScript.class.getName(), "202612180930", rcp.toString())
                .inheritIO().start();
        assertEquals(0, script.waitFor());

        // versionCode stays a string while the qualifier is written as a bare number.
        assertEquals("{\"version\":\"2.1.0\",\"versionCode\":\"7\",\"qualifier\":202612180930}",
                Files.readString(temp.resolve("releng/repository/versionInfo.json")));
    }

    @Test
    void splashGeneratorStampsTheFormattedVersionNearTheBottom(@TempDir Path temp) throws Exception {
        Path base = temp.resolve("splash.png");
        // Black 300x100 base, so any non-black pixel comes from the stamp.
        ImageIO.write(new BufferedImage(300, 100, BufferedImage.TYPE_INT_RGB), "png", base.toFile());
        Path out = temp.resolve("out.png");

        // Font file, base, output, version and format; v%s with 1.0.0 gives v1.0.0.
        SplashGenerator.main(new String[] { "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf", base.toString(), out.toString(), "1.0.0", "v%s" });

        BufferedImage image = ImageIO.read(out.toFile());
        boolean stamped = false;
        for (int x = 0; x < 300 && !stamped; x++) {
            // Rows 60 to 79 are the band near the bottom where the text should land.
            for (int y = 60; y < 80; y++) {
                stamped |= (image.getRGB(x, y) & 0xffffff) != 0;
            }
        }
        assertTrue(stamped);
        // A pixel at the top centre stays black.
        assertEquals(0, image.getRGB(150, 5) & 0xffffff, "the rest of the image stays");
    }
}
