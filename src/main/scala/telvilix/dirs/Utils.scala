package telvilix.dirs

import java.io.{File, FileOutputStream, PrintStream}

object Utils {
  /**
   * One line per call, "LEVEL: text", to standard output, or appended to the file fn when it is given.
   */
  class Log(fn: String) {
    val out = if (fn == null) System.out else new PrintStream(new FileOutputStream(fn, true), true)
    def apply(msg: String): Unit = out.println(msg.stripLineEnd)
    def apply(level: String, format: String, args: Any*): Unit =
      apply(level + ": " + (if (args.isEmpty) format else format.format(args: _*)))
  }

  implicit def s2f(s: String): File = new File(s)

  implicit class s2path(s: String) {
    def /(child: String): String = new File(s, child).getPath
    def existe: Boolean = new File(s).exists
  }

  def withPrint[T](fn: String)(block: PrintStream => T): T = {
    val out = new PrintStream(fn)
    try block(out) finally out.close()
  }

  /**
   * This OS's name, lower case, without non-word characters: "linux", "macosx", ...
   */
  val platform: String = System.getProperty("os.name").toLowerCase.replaceAll("\\W", "")

  /**
   * @return the program's standard output lines and its exit code
   */
  def runProcess(command: String, args: Seq[String]): (Seq[String], Int) = {
    val lines = collection.mutable.ArrayBuffer[String]()
    val code = sys.process.Process(command +: args).!(sys.process.ProcessLogger(lines += _, System.err.println(_)))
    (lines, code)
  }
}
