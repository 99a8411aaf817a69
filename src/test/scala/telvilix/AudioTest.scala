/*
 * Exercises Audio on synthetic recordings in a fresh temporary save folder: wav conversion,
 * opening and copying, transcript layers from hscore and jscore, and sv and multisv scores.
 * Expected numbers follow from record's tone-then-silence pattern, since the decoder scores frames
 * above mean energy and sv compares frame energy and zero crossings.
 */
package telvilix

import java.io.File
import java.nio.file.Files

import scala.collection.mutable.ArrayBuffer

import org.junit.Assert._
import org.junit.Test

import corpus.{Arc, HTKDictionary, LTS}
import decode.{DecoderOutput, Lattice, Segment}
import telvilix.dirs.Dirs
import telvilix.speech.Audio

class AudioTest {
  /**
   * JUnit builds a new instance per test, so each test has its own root.
   */
  val root = Files.createTempDirectory("audio").toString
  implicit val dirs = Dirs(root + "/tmp", root + "/save", "stubs")
  // Dirs makes tmp and save, but record's FileOutputStream needs save/rec to exist.
  new File(root, "save/rec").mkdir()
  def text(fn: String) = new String(Files.readAllBytes(new File(fn).toPath))
  /** 1 s of 16-bit raw audio: a sine of freq Hz in the first and third quarter, silence between. */
  def record(base: String, freq: Double, seconds: Double = 1): Audio = {
    val out = new java.io.DataOutputStream(new java.io.FileOutputStream(root + "/save/rec/" + base + ".raw"))
    for (i <- 0 until (16000 * seconds).toInt) {
      // The tone fills samples 0 to 3999 and 8000 to 11999, that is 0 to 0.25 s and 0.5 to 0.75 s.
      val x = if (i / 4000 % 2 == 0) (8000 * math.sin(2 * math.Pi * freq * i / 16000)).toInt else 0
      // DataOutputStream writes big-endian, so reverseBytes gives the little-endian order the
      // decoder and sv read.
      out.writeShort(java.lang.Short.reverseBytes(x.toShort))
    }
    out.close()
    Audio("rec", base)
  }

  @Test def rawToWavAndBack(): Unit = {
    val a = record("a", 440)
    Audio.wav2raw(Audio.raw2wav(a.rawfn, root + "/a.wav"), root + "/back.raw")
    assertArrayEquals(Files.readAllBytes(new File(a.rawfn).toPath), Files.readAllBytes(new File(root, "back.raw").toPath))
  }

  @Test def openRecording(): Unit = {
    record("a", 440)
    dirs.saveF("rec/a.words.lab")(_.println("0 1 hello"))
    val a = Audio("rec | a")
    assertEquals(List(("words", root + "/save/rec/a.words.lab")), a.transcripts)
    assertFalse(a.notForScoring)
    assertTrue(Audio("rec || a").notForScoring)
    assertEquals("rec | a", a.toString)
    assertEquals(1f, a.seconds, 0f)
    // A wav adds a header to the same samples.
    assertTrue(new File(a.wav).length > new File(a.raw).length)
  }

  @Test def copyToAnotherSave(): Unit = {
    record("a", 440)
    dirs.saveF("rec/a.words.lab")(_.println("0 1 hello"))
    val b = Audio("rec", "a").copy(root + "/save2", base = "b")
    assertEquals(root + "/save2/rec/b.words.lab", b.transcriptfn("words"))
    assertEquals("0 1 hello\n", text(b.transcriptfn("words")))
    assertEquals(16000L, b.size)
    assertTrue(new File(b.wavfn).length > 32000)
  }

  def score(a: Audio) = {
    Files.write(new File(root, "dict").toPath, "<s> sil\n</s> sil\nHELLO hh ah l ow\n".getBytes)
    a.hscore("Hello, xyz", new HTKDictionary(root + "/dict"), new LTS(), "none")
  }

  @Test def hscoreWritesLayers(): Unit = {
    val a = record("a", 440)
    val (s, scores) = score(a)
    assertEquals(Set("words", "phones"), a.trans)
    // Two words split 100 frames, 50 each; the first 25 of each half hold the tone and exceed the
    // mean energy, so each word scores 25/50 = 0.5.
    assertEquals(List("0.0 0.5 Hello 0.5", "0.5 1.0 xyz 0.5"), text(a.transcriptfn("words")).trim.split("\n").toList)
    assertEquals(7, text(a.transcriptfn("phones")).trim.split("\n").length)
    assertEquals(0.5f, s, 1e-6f)
    assertEquals(Set("words", "phones"), scores.keySet)
    val (js, jscores) = a.jscore("Hello", new HTKDictionary(root + "/dict"), new LTS(), "none")
    // One word over all 100 frames has 50 frames above the mean, so the score is 0.5 again.
    assertEquals(0.5f, js.floatValue, 1e-6f)
    assertEquals(0.5f, jscores.get("words").get("Hello").floatValue, 1e-6f)
  }

  @Test def dictionaryRules(): Unit = {
    score(record("a", 440))
    val dict = text(root + "/tmp/dict-with-sp").split("\n").map(_.split("\\s+").mkString(" ")).toList
    // case fallback keeps the word as given, letter to sound writes it upper case, sil gets no sp
    assertEquals(List("<s> sil", "Hello hh ah l ow sp", "XYZ x y z sp", "</s> sil"), dict)
    assertEquals("Hello hh ah l ow", text(root + "/tmp/dict-wo-sp").split("\n")(1).split("\\s+").mkString(" "))
  }

  @Test def eventsShiftedBySegmentStart(): Unit = {
    val arcs = Seq(Arc(0.5f, 1f, "hi", 1f, false), Arc(0.5f, 1f, "h", 0f, true))
    // The segment's 2 s start shifts arcs at 0.5 to 1 s to 2.5 to 3 s, keyed by the file's base
    // name.
    val layers = record("a", 440).layerTranscript(Seq(DecoderOutput(new File("x.raw"), Seq(Segment(2f, new Lattice(arcs))))))
    assertEquals(ArrayBuffer("2.5 3.0 hi 1.0"), layers("x")("words"))
    assertEquals(ArrayBuffer("2.5 3.0 h 0.0"), layers("x")("phones"))
  }

  @Test def speakerVerification(): Unit = {
    val (a, b) = (record("a", 440), record("b", 2000))
    // Identical audio gives sv distance 0, which is expected as score 1.
    assertEquals(1f, a.sv(a), 0f)
    val other = a.sv(b)
    assertTrue(other > 0f && other < 1f)
  }

  @Test def svSkippedOrFailing(): Unit = {
    val a = record("a", 440)
    // A || reference scores 0, a || trial scores 1, and the 160-sample recording scores 0.
    assertEquals(0f, a.sv(Audio("rec || a")), 0f)
    assertEquals(1f, Audio("rec || a").sv(a), 0f)
    assertEquals(0f, a.sv(record("short", 440, 0.01)), 0f)
  }

  @Test def multisvVector(): Unit = {
    val (a, b) = (record("a", 440), record("b", 2000))
    val v = a.multisvVectorScore(Array(b, a, Audio("rec || b"))).map(_.floatValue)
    assertEquals(6, v.length)
    assertEquals(List(1f, 0f, 1f, 0f, 1f), v.toList.tail)
    assertTrue(v(0) > 0)
    assertTrue(a.trans("speech"))
    val lines = text(a.transcriptfn("speech")).trim.split("\n").map(_.split(" ").take(3).mkString(" ")).toList
    // Speech spans track the tone; the second starts at 0.48 because frames step by the hop, and a
    // window starting before 0.5 s that reaches into the tone already passes the midpoint energy
    // threshold.
    assertEquals(List("0.00 0.25 speech", "0.48 0.75 speech"), lines)
  }

  @Test def multisvNormalizedOrFailing(): Unit = {
    val (a, b) = (record("a", 440), record("b", 2000))
    // With a itself among the references, the score is the top value 1.
    assertEquals(1f, a.multisv(Array(b, a)), 0f)
    val other = a.multisv(Array(b))
    assertTrue(other > 0f && other < 1f)
    assertEquals(0f, a.multisv(Array(record("short", 440, 0.01))), 0f)
  }
}
