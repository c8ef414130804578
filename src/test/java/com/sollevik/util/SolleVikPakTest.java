/*
 * Builds small zip packs in a temporary folder, each with a manifest.xml entry and an icon.png
 * entry, and loads them through SolleVikPak with different flags. A course manifest loaded with
 * FLAG_EXTRACT_ICON must expose its package, name, version code and name, its children in document
 * order, each child's template and the raw icon bytes. A template manifest loaded with
 * FLAG_LOAD_COURSE must come out marked FLAG_IGNORED.
 */
package com.sollevik.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SolleVikPakTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every pack gets the same file name and TemporaryFolder.newFile throws if that file already
     * exists, so each test can call this only once; starting the second entry closes the first
     * one.
     */
    private File pack(String manifest, byte[] icon) throws Exception {
        File f = tmp.newFile("pack.obb");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(f))) {
            zos.putNextEntry(new ZipEntry("manifest.xml"));
            zos.write(manifest.getBytes("UTF-8"));
            zos.putNextEntry(new ZipEntry("icon.png"));
            zos.write(icon);
        }
        return f;
    }

    @Test
    public void readsACoursePackManifestAndIcon() throws Exception {
        byte[] icon = {1, 2, 3};
        File f = pack("<manifest islauncher=\"true\"><package>com.example.course</package><name>Course</name>"
                + "<version><code>3</code><name>1.2</name></version><developer>dev</developer><icon>icon.png</icon>"
                + "<children><child metapkg=\"tpl\">com.example.lesson1</child><child>com.example.lesson2</child></children>"
                + "</manifest>", icon);
        SolleVikPak pak = new SolleVikPak(f, SolleVikPak.FLAG_EXTRACT_ICON);
        pak.load();
        assertTrue(pak.isCourse());
        assertEquals("com.example.course", pak.getPackageName());
        assertEquals("Course", pak.getName());
        assertEquals(3, pak.getVersionCode());
        assertEquals("1.2", pak.getVersionName());
        assertEquals(Arrays.asList("com.example.lesson1", "com.example.lesson2"), pak.getChildren());
        // The child with metapkg="tpl" gets its template as com.sollevik.ed.SolleVik. followed by
        // the attribute value, and the child without the attribute gets an empty string, not null.
        assertEquals("com.sollevik.ed.SolleVik.tpl", pak.getDependentTemplate("com.example.lesson1"));
        assertEquals("", pak.getDependentTemplate("com.example.lesson2"));
        assertArrayEquals(icon, pak.getIconBinary());
    }

    @Test
    public void marksAPackOfAnUnrequestedTypeIgnored() throws Exception {
        // The manifest is marked istemplate while only FLAG_LOAD_COURSE is requested, and the icon
        // entry is empty because it is never read here.
        File f = pack("<manifest istemplate=\"true\"><package>com.sollevik.ed.SolleVik.tpl</package></manifest>", new byte[0]);
        SolleVikPak pak = new SolleVikPak(f, SolleVikPak.FLAG_LOAD_COURSE);
        pak.load();
        assertTrue(pak.isset(SolleVikPak.FLAG_IGNORED));
    }
}
