/*
 * Checks the public helpers StringUtil, FileUtil and FileSelect by their outputs, on fixed strings
 * and on files in a temporary folder that JUnit makes anew for each test.
 */
package com.lordara.moasign.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The public utility calls of part 001. */
public class UtilityCallsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void stringUtilCutsByEucKrBytesAndKeepsTheNullRules() {
        // Offsets and lengths count EUC-KR bytes, where 가 takes two. So byte 2 of "가abc" is "a",
        // and two bytes from there give "ab".
        assertEquals("ab", StringUtil.subStringUTF8("가abc", 2, 2));
        // Four bytes from byte 2 of "가나다라" are exactly 나 and 다.
        assertEquals("나다", StringUtil.subStringUTF8("가나다라", 2, 4));
        // Three bytes from 0 would split 가, so 가 is left out and the result is padded with a space
        // to three bytes.
        assertEquals("ab ", StringUtil.subStringUTF8("ab가", 0, 3));
        // isNullEmpty counts a blank string as empty, while isNull keeps " " instead of the
        // default.
        assertTrue(StringUtil.isNullEmpty(" "));
        assertEquals("d", StringUtil.isNullEmpty(null, "d"));
        assertEquals(" ", StringUtil.isNull(" ", "d"));
        // An empty string reports -1, not 0.
        assertEquals(-1, StringUtil.toByteEucKrLength(""));
        assertEquals(4, StringUtil.toByteEucKrLength("가나"));
        assertEquals("   ", StringUtil.toLeftPad("", 3));
        assertEquals("   ", StringUtil.toRightPad(" ", 3));
        assertEquals("  ", StringUtil.toEucKrRightPad("", 2));
    }

    @Test
    public void fileUtilNumbersExistingNamesAndJoinsDirectories() throws Exception {
        String root = tmp.getRoot().getPath();
        assertEquals("x.txt", FileUtil.existCheckNewFile(root, "x.txt"));
        tmp.newFile("x.txt");
        // A taken name gets (1) before the extension, and later the next unused number.
        assertEquals("x(1).txt", FileUtil.existCheckNewFile(root, "x.txt"));
        tmp.newFile("x(1).txt");
        assertEquals("x(2).txt", FileUtil.existCheckNewFile(root, "x.txt"));
        tmp.newFile("y(a).txt");
        // A parenthesised part that is not a number is not read as a counter, so (1) is added
        // after it.
        assertEquals("y(a)(1).txt", FileUtil.existCheckNewFile(root, "y(a).txt"));
        // createDirectory returns the same joined path with or without a trailing separator, and
        // it creates the directory.
        assertEquals(root + "/a", FileUtil.createDirectory(root + "/", "a"));
        assertEquals(root + "/b", FileUtil.createDirectory(root, "b"));
        assertTrue(new File(root, "a").isDirectory() && new File(root, "b").isDirectory());
    }

    @Test
    public void fileSelectListsByPatternAndIntoSubdirectories() throws Exception {
        String root = tmp.getRoot().getCanonicalPath();
        tmp.newFile("a.txt");
        tmp.newFile("b.log");
        tmp.newFile("README");
        tmp.newFolder("sub", "deep");
        tmp.newFile("sub/c.txt");
        tmp.newFile("sub/deep/d.txt");
        // Patterns are comma-separated wildcards. Without recursion only bare names in the root
        // come back, and README matches a pattern that has no dot.
        String[] names = FileSelect.dir(root, "a*.*,*.log", false);
        Arrays.sort(names);
        assertArrayEquals(new String[] { "a.txt", "b.log" }, names);
        assertArrayEquals(new String[] { "README" }, FileSelect.dir(root, "READ*", false));
        // The pattern may sit at the end of the path. Recursive results are "./"-relative paths
        // that include subfolders.
        names = FileSelect.dir(root + "/*.txt", true);
        Arrays.sort(names);
        assertArrayEquals(new String[] { "./a.txt", "./sub/c.txt", "./sub/deep/d.txt" }, names);
        // A path with .. resolves back to the root and gives the same list.
        names = FileSelect.dir(root + "/sub/..", "*.txt", true);
        Arrays.sort(names);
        assertArrayEquals(new String[] { "./a.txt", "./sub/c.txt", "./sub/deep/d.txt" }, names);
    }
}
