/*
 * Tests for AppdataPreMerge, which unpacks pkg.zip from a package directory into the directory
 * named by the ROOTDIR system property and merges pkg.properties into startup/startup.properties.
 * Each test gets fresh root and pkg folders from setUp and builds its inputs with the zip and
 * write helpers. Successful cases call execute in this JVM. Failing cases run main in a child JVM
 * and check its exit code and captured output.
 */
package com.cisco.cpnm.boot.assist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppdataPreMergeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File root;
    private File pkg;

    @Before
    public void setUp() throws IOException {
        root = tmp.newFolder("root");
        pkg = tmp.newFolder("pkg");
        // ROOTDIR is shared by the whole JVM, so it is set again before every test to point at
        // that test's own root.
        System.setProperty("ROOTDIR", root.getAbsolutePath());
    }

    @Test
    public void installsZipAndMergesProperties() throws Exception {
        write(new File(root, "a.txt"), "old");
        File startup = write(new File(root, "startup/startup.properties"), "a=1\nb=2\n");
        // The entries are a directory entry "conf/" with no content and three files: "a.txt"
        // replaces the existing "old" file, and "lib/x/c.txt" needs parent folders that do not
        // exist yet.
        zip("conf/", null, "conf/b.txt", "new b", "a.txt", "new a", "lib/x/c.txt", "c");
        write(new File(pkg, "pkg.properties"), "b=3\nc=4\n");

        new AppdataPreMerge().execute(pkg, System.out);

        assertEquals("new a", read(new File(root, "a.txt")));
        assertEquals("new b", read(new File(root, "conf/b.txt")));
        assertEquals("c", read(new File(root, "lib/x/c.txt")));
        Properties merged = new Properties();
        try (FileInputStream in = new FileInputStream(startup)) {
            merged.load(in);
        }
        // Package values win on a shared key: b goes from 2 to 3, c is added from pkg.properties,
        // and a keeps its startup value of 1.
        Properties expected = new Properties();
        expected.setProperty("a", "1");
        expected.setProperty("b", "3");
        expected.setProperty("c", "4");
        assertEquals(expected, merged);
        // The header must be the first line, which shows the whole file was rewritten.
        assertTrue(read(startup).startsWith("#Updated by boot code / DO NOT HAND EDIT!"));
    }

    @Test
    public void entryOutsideRootStopsBeforeMerge() throws Exception {
        File startup = write(new File(root, "startup/startup.properties"), "a=1\n");
        byte[] before = Files.readAllBytes(startup.toPath());
        // The entry resolves to the temporary folder one level above root.
        zip("../outside.txt", "escaped");
        write(new File(pkg, "pkg.properties"), "b=3\n");

        File out = tmp.newFile("out.txt");
        // Exit code 1 comes from the child JVM.
        assertEquals(1, runChild(out));
        String output = read(out);
        assertTrue(output, output.contains("../outside.txt: entry is outside of " + root.getAbsolutePath()));
        assertTrue(output, output.contains("AppdataPreMerge.execute failed"));
        // No file was written outside root, and startup.properties is unchanged byte for byte, so
        // the merge never ran.
        assertFalse(new File(tmp.getRoot(), "outside.txt").exists());
        assertArrayEquals(before, Files.readAllBytes(startup.toPath()));
    }

    @Test
    public void missingStartupPropertiesFails() throws Exception {
        // The startup folder exists but has no startup.properties, and the child is expected to
        // exit with 1.
        new File(root, "startup").mkdir();
        write(new File(pkg, "pkg.properties"), "b=3\n");

        assertEquals(1, runChild(tmp.newFile("out.txt")));
    }

    @Test
    public void nothingToDoCreatesNothing() throws Exception {
        write(new File(pkg, "pkg.properties"), "b=3\n");
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new AppdataPreMerge().execute(pkg, new PrintStream(out, true));

        assertTrue(out.toString().contains("No action required"));
        // With no pkg.zip and no startup.properties, root stays empty.
        assertEquals(0, root.list().length);
    }

    /** Writes pkg/pkg.zip from name/content pairs; a null content makes a directory entry. */
    private void zip(String... namesAndContents) throws IOException {
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(new File(pkg, "pkg.zip")))) {
            // The arguments must come in pairs; an odd count throws ArrayIndexOutOfBoundsException
            // at i + 1.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zos.putNextEntry(new ZipEntry(namesAndContents[i]));
                if (namesAndContents[i + 1] != null) {
                    zos.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                }
                zos.closeEntry();
            }
        }
    }

    /** Runs AppdataPreMerge.main in a child JVM, since execute ends its JVM on failure. */
    private int runChild(File out) throws Exception {
        // The child uses this JVM's java binary and class path, so it loads the same classes.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Error output goes to the same file as normal output so failure messages can be checked,
        // and waitFor returns the child's exit code.
        return new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "-DROOTDIR=" + root.getAbsolutePath(), AppdataPreMerge.class.getName(), pkg.getAbsolutePath())
                .redirectErrorStream(true).redirectOutput(out).start().waitFor();
    }

    private static File write(File file, String content) throws IOException {
        // Missing parent folders, such as startup/, are created first.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
