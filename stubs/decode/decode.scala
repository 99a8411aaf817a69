// Stand-in for the maker's decoder library (not served by any registry). It recognizes nothing: it
// spreads the transcript's words evenly over each listed recording's 10 ms frames, and each word's
// span over the phones of its first pronunciation; an arc's score is the share of its frames whose
// energy is above the recording's mean.
package decode

import java.io.{File, PrintStream}
import java.nio.{ByteBuffer, ByteOrder}
import java.nio.file.Files

import corpus.{Arc, HTKDictionary}

case class Measures(prscore: Float, scores: Map[String, Map[String, Float]])
class Lattice(arcs: Seq[Arc]) { def events(filter: Arc => Boolean): Seq[Arc] = arcs.filter(filter) }
case class Segment(start: Float, onebest: Lattice)
case class DecoderOutput(fn: File, segments: Seq[Segment])

case class DecodeDriver() {
  var log: PrintStream = _

  /**
   * Reads "-decode" (lines "name start end rawfile", in samples), "-align-transcript"
   * ("<s> words </s> (name)") and dict-wo-sp in "-tmpdir"; logs to "-log".
   */
  def ep(args: Array[String]): (Measures, Seq[DecoderOutput]) = {
    val a = args.grouped(2).map(p => p(0) -> p(1)).toMap
    log = new PrintStream(a("-log"))
    log.println("ep " + args.mkString(" "))
    val dict = new HTKDictionary(new File(a("-tmpdir"), "dict-wo-sp").getPath)
    def read(fn: String) = new String(Files.readAllBytes(new File(fn).toPath))
    val words = read(a("-align-transcript")).trim.split("\\s+")
      .filterNot(w => w.isEmpty || w.startsWith("<") || w.startsWith("("))
    val outputs = read(a("-decode")).split("\n").map(_.trim.split("\\s+")).collect {
      case Array(_, start, end, raw) =>
        val samples = ByteBuffer.wrap(Files.readAllBytes(new File(raw).toPath)).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer
        val first = start.toInt
        val frames = Array.tabulate((math.min(end.toInt, samples.remaining) - first) / 160) { i =>
          (0 until 160).map { k => val x = samples.get(first + i * 160 + k).toDouble; x * x }.sum }
        val mean = frames.sum / math.max(frames.length, 1)
        def arc(from: Int, to: Int, word: String, isPhone: Boolean) =
          Arc(from / 100f, to / 100f, word,
              if (to > from) frames.slice(from, to).count(_ > mean).toFloat / (to - from) else 0f, isPhone)
        val arcs = words.indices.flatMap { i =>
          val (from, to) = (i * frames.length / words.length, (i + 1) * frames.length / words.length)
          val phones = (dict(words(i)) ++ dict(words(i).toUpperCase)).headOption.getOrElse(Nil)
          arc(from, to, words(i), false) +: phones.indices.map { j =>
            arc(from + j * (to - from) / phones.length, from + (j + 1) * (to - from) / phones.length, phones(j), true) }
        }
        log.println(raw + ": " + frames.length + " frames, " + arcs.mkString(" "))
        DecoderOutput(new File(raw), Seq(Segment(first / 16000f, new Lattice(arcs))))
    }.toList
    def arcs(filter: Arc => Boolean) = outputs.flatMap(_.segments.flatMap(_.onebest.events(filter)))
    def means(filter: Arc => Boolean) =
      arcs(filter).groupBy(_.word).map { case (w, as) => w -> as.map(_.score).sum / as.size }
    val wordScores = arcs(corpus.wordsOnly).map(_.score)
    (Measures(wordScores.sum / math.max(wordScores.size, 1),
              Map("words" -> means(corpus.wordsOnly), "phones" -> means(corpus.phonesOnly))), outputs)
  }
}
