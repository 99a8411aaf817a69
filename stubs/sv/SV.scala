// Stand-in for the external speaker-verification program `sv`, run through stubs/bin.linux/sv. It
// compares 16-bit little-endian mono raw audio by dynamic time warping over per-frame log energy and
// zero-crossing rate: the score is the mean frame distance along the best path times 100, 0 for
// identical audio, lower is closer.
package sv

import java.nio.{ByteBuffer, ByteOrder}
import java.nio.file.{Files, Paths}

object SV {
  def main(args: Array[String]): Unit = {
    val a = args.grouped(2).map(p => p(0) -> p(1)).toMap
    val size = a("--window-size").toInt
    val hop = size - a("--window-overlap").toInt
    val rate = a("--sample-rate").toFloat
    def frames(fn: String): Array[Array[Double]] = {
      val b = ByteBuffer.wrap(Files.readAllBytes(Paths.get(fn))).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer
      val s = Array.fill(b.remaining)(b.get.toDouble)
      val f = Array.tabulate(if (s.length < size) 0 else (s.length - size) / hop + 1) { i =>
        val w = s.slice(i * hop, i * hop + size)
        Array(math.log(1 + w.map(x => x * x).sum / size), 10.0 * w.sliding(2).count(p => p(0) < 0 != p(1) < 0) / size) }
      require(f.nonEmpty, "no whole frame in " + fn)
      f
    }
    def dtw(t: Array[Array[Double]], r: Array[Array[Double]]): Double = {
      // (cost, path length) of the best path to each cell of the previous trial frame's row
      var prev = Array.tabulate(r.length + 1)(j => (if (j == 0) 0.0 else Double.PositiveInfinity, 0))
      for (x <- t) {
        val cur = Array.fill(r.length + 1)((Double.PositiveInfinity, 0))
        for (j <- 1 to r.length) {
          val (c, n) = Seq(prev(j - 1), prev(j), cur(j - 1)).minBy(_._1)
          cur(j) = (c + math.sqrt(x.zip(r(j - 1)).map { case (u, v) => (u - v) * (u - v) }.sum), n + 1)
        }
        prev = cur
      }
      100 * prev(r.length)._1 / prev(r.length)._2
    }
    val trial = frames(a("--trial"))
    val refNames = a.get("--ref").toList ++ a.get("--ref-script").toList.flatMap { fn =>
      val src = io.Source.fromFile(fn)
      try src.getLines.map(_.trim).filter(_.nonEmpty).toList finally src.close() }
    require(refNames.nonEmpty, "no ref")
    val refs = refNames.map(frames)
    if (a.contains("--ref-script")) {
      val energy = trial.map(_(0))
      val speech = energy.map(_ > (energy.min + energy.max) / 2)
      var i = 0
      while (i < speech.length) {
        val j = Some(speech.indexWhere(_ != speech(i), i)).filter(_ >= 0).getOrElse(speech.length)
        println("%.2f %.2f %s %.3f".format(i * hop / rate, j * hop / rate, if (speech(i)) "speech" else "silence",
          if (speech(i)) refs.map(dtw(trial.slice(i, j), _)).min else -1.0))
        i = j
      }
      println("END")
    }
    for ((name, r) <- refNames.zip(refs))
      println("[%s] score = %.4f (Frames: ref = %d, trial = %d)".format(name, dtw(trial, r), r.length, trial.length))
  }
}
