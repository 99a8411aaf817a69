package telvilix

package object speech {
  /** Audio's `import Utils._` reaches the one telvilix.dirs.Utils. */
  val Utils = telvilix.dirs.Utils
}
