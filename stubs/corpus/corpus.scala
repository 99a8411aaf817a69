// Stand-in for the maker's corpus library (not served by any registry): only the members telvilix calls.
package object corpus {
  val wordsOnly: corpus.Arc => Boolean = !_.isPhone
  val phonesOnly: corpus.Arc => Boolean = _.isPhone
}

package corpus {
  /** A decoded word or phone: times in seconds from its segment's start. */
  case class Arc(start: Float, end: Float, word: String, score: Float, isPhone: Boolean)

  /** An HTK pronunciation dictionary: lines "WORD [OUTSYM] ph1 ph2 ...", a word may have several. */
  class HTKDictionary(fileName: String) {
    private val prons: Map[String, Seq[Seq[String]]] = {
      val src = io.Source.fromFile(fileName)
      try src.getLines.map(_.trim.split("\\s+")).filter(_.head.nonEmpty).toList
        .groupBy(_.head).map { case (w, ls) => w -> ls.map(_.tail.toSeq.dropWhile(_.startsWith("["))) }
      finally src.close()
    }
    def apply(word: String): Seq[Seq[String]] = prons.getOrElse(word, Nil)
    def size: Int = prons.size
  }

  /** Letter to sound: this plain stand-in gives one pronunciation, a phone per letter. */
  class LTS {
    def process(word: String): Seq[Seq[String]] = Seq(word.map(_.toString))
  }
}
