/*
 * Checks that Dirs creates its tmp and save folders and that tmpF and saveF write files in each.
 * It also checks that restore, given another Dirs's sync result, takes over that Dirs's tmp and
 * save paths.
 */
package telvilix

import java.io.File
import java.nio.file.Files

import org.junit.Assert._
import org.junit.Test

import telvilix.dirs.Dirs

class DirsTest {
  @Test def foldersFilesAndSync(): Unit = {
    val root = Files.createTempDirectory("dirs").toString
    val dirs = Dirs(root + "/tmp", root + "/save")
    assertTrue(new File(root, "tmp").isDirectory && new File(root, "save").isDirectory)
    dirs.tmpF("t")(_.println("in tmp"))
    dirs.saveF("s")(_.println("in save"))
    assertEquals("in tmp\n", new String(Files.readAllBytes(new File(root, "tmp/t").toPath)))
    assertEquals("in save\n", new String(Files.readAllBytes(new File(root, "save/s").toPath)))
    val other = Dirs(root + "/tmp2", root + "/save2")
    other.restore(dirs.sync(""))
    assertEquals((dirs.tmp, dirs.save), (other.tmp, other.save))
  }
}
