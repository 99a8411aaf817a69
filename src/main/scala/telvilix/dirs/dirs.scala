/*
 * Keeps mutable tmp and save directory paths, creates both when constructed, opens print streams
 * to named files inside them, and writes or reads the pair as a space-separated string.
 */
package telvilix.dirs

case class Dirs(var tmp: String, var save: String, val binPrefix: String = ".", val log: Utils.Log = new Utils.Log(null)) {
  mkdirs
  override def toString = s"Dirs($tmp,$save,$binPrefix)"
  def mkdirs: Unit = {
    Utils.s2f(tmp).mkdirs
    Utils.s2f(save).mkdirs }
  def tmpF[T](fn: String)(block: java.io.PrintStream => T) =
    Utils.withPrint(Utils.s2path(tmp) / fn)(block)
  def saveF[T](fn: String)(block: java.io.PrintStream => T) =
    Utils.withPrint(Utils.s2path(save) / fn)(block)
  // serialized as "<tmp> <save>", read back by restore
  def sync(pd: String) = s"$tmp $save"
  def restore(data: String) = {
    // Fields past the second are ignored; a single-field string sets tmp and then throws at
    // parts(1), and restore never calls mkdirs.
    val parts = data split "\\s+"
    this.tmp = parts(0)
    this.save = parts(1) } }
