/*
 * Represents one utterance kept on disk under dirs.save as raw 16 kHz, 16-bit mono PCM, a WAV twin
 * and any number of base.TYPE.lab transcript files, and scores it with an external sv binary or a
 * forced-alignment decoder. The companion object discovers existing transcript types from disk and
 * parses the "dir | base" or "dir || base" text that toString writes. The raw and wav files are
 * made on first access, each converted from the other if absent. Scoring methods write fixed-name
 * scratch files into dirs.tmp, then write new .lab files and add their types to the mutable trans
 * set, which later copies and deleteOnExit read.
 */
package telvilix.speech

import java.io.{File, FileInputStream, FileOutputStream}

import javax.sound.sampled._
import collection.mutable.ArrayBuffer

import org.apache.commons.io.FileUtils
import org.apache.commons.io.filefilter.WildcardFileFilter

import corpus.{HTKDictionary, LTS}
import corpus.{wordsOnly,phonesOnly}

import decode.DecodeDriver

import telvilix.dirs.Dirs
import Utils._

object Audio {
  val Phone = "^\\[(.*)\\]$".r
  /**
   * Matches a whole sv result line and captures the float score (optional exponent and f/d
   * suffix), then the ref and trial frame counts.
   */
  val Score = "^\\[.*\\] score =\\s+(-?(?:\\d+(?:\\.\\d*)?|\\d*\\.\\d+)(?:[eE][+-]?\\d+)?[fFdD]?)\\s*\\(Frames: ref = (\\d+), trial = (\\d+)\\)$".r
  /**
   * An sv interval line with begin, end, a silence/speech label and a detection score, which may
   * be negative.
   */
  val Interval = "^\\s*(\\d+\\.?\\d*)\\s+(\\d+\\.?\\d*)\\s+(silence|speech)\\s+(-?\\d+\\.?\\d*)\\s*$".r
  /**
   * The same interval line without a score; lines that fit Interval are caught by it first in
   * multisvVectorScore.
   */
  val ShortInterval = "^\\s*(\\d+\\.?\\d*)\\s+(\\d+\\.?\\d*)\\s+(silence|speech)\\s*$".r
  val IntervalEndMarker = "^END$".r
  /**
   * multisvVectorScore writes its intervals to base.speech.lab under this transcript type.
   */
  val SVTranscriptName = "speech"
  /**
   * The lazy first group and the "||" alternative listed first make "a || b" split as dir "a",
   * separator "||", base "b", not as a single "|".
   */
  val Format = "^(.*?)\\s*(\\|\\||\\|)\\s*(.*)$".r
  /**
   * The greedy prefix makes the capture the last dot-separated part before .lab, so "u1.words.lab"
   * gives "words".
   */
  val TransType = "^.*\\.(.*)\\.lab$".r
  /**
   * 16000 Hz, 16-bit, mono, signed, little-endian: the layout assumed for every .raw file and by
   * size and seconds.
   */
  val aFormat = new AudioFormat(16000f, 16, 1, true, false)

  def raw2wav(rawfn: String, wavfn: String, aF: AudioFormat = aFormat): String = {
    // The stream length is in frames, so the byte count is divided by the frame size (2 bytes
    // here); a 32000-byte file gives 16000 frames.
    val f = new AudioInputStream(new FileInputStream(rawfn),aF,(new File(rawfn).length/aF.getFrameSize))
    val fout = new FileOutputStream(wavfn)
    try {
      AudioSystem.write(f,AudioFileFormat.Type.WAVE,fout)
    } finally {
      fout.close()
      f.close()
    }
    wavfn
  }

  def wav2raw(wavfn: String, rawfn: String): String = {
    val f = AudioSystem.getAudioInputStream(wavfn)
    val fout = new FileOutputStream(rawfn)
    val b = new Array[Byte](1024)
    var nread = 0
    // nread starts at 0 so the first pass writes nothing and only reads; the loop stops when read
    // returns 0 or -1 at end of stream.
    try {
      do {
        if (nread > 0) fout.write(b,0,nread)
        nread = f.read(b)
      } while (nread > 0)
    } finally {
      f.close()
      fout.close()
    }
    rawfn
  }

  def apply(dir: String, base: String, notForScoring: Boolean = false)
           (implicit dirs: Dirs): Audio = {
    dirs.log("INFO",
             "creating audio (dir=%s, base=%s) with dirs = %s%s\n",
             dir, base, dirs,
             if (notForScoring) "(not for scoring)" else "")
    dirs.log("INFO", "dirs.save / dir =" + (dirs.save / dir))
    val trans: collection.mutable.Set[String] =
      // Each file matching base.*.lab adds its TransType capture to the set, so the set mirrors
      // the transcripts already on disk.
      collection.mutable.Set((dirs.save / dir).list(new WildcardFileFilter(base + ".*.lab")).map {
        case TransType(t) => t
      }: _*)
    new Audio(dir,base,trans,notForScoring)(dirs)
  }

  def apply(save: String)(implicit dirs: Dirs): Audio =
    // There is no other case, so text with no '|' raises a MatchError; "||" marks the audio as not
    // for scoring.
    save match {
      case Format(dir,separator,base) =>
        apply(dir, base, separator == "||")
    }
}

/**
 * trans is a mutable set that scoring methods add to, and copy passes the same set object on by
 * default, so additions show through every Audio that shares it.
 */
case class Audio(val dir: String,
                 val base: String,
                 var trans: collection.mutable.Set[String],
                 var notForScoring: Boolean)
                (implicit val dirs: Dirs) {
  import Audio._
  def rawfn: String = (dirs.save / dir / base) + ".raw"
  def wavfn: String = (dirs.save / dir / base) + ".wav"
  def transcriptfn(t: String) = ((dirs.save / dir / base) + "." + t + ".lab")
  /**
   * Pairs of (type, path), ordered by type name in descending order.
   */
  def transcripts: List[(String,String)] = trans.toList.sortWith(_ > _).map(t => (t,transcriptfn(t)))
  /**
   * Evaluated once; if only the WAV exists its sample bytes are streamed out to a .raw file, and
   * the reverse holds for wav.
   */
  lazy val raw: String =
    if (rawfn.existe) rawfn else Audio.wav2raw(wavfn,rawfn)
  lazy val wav: String =
    if (wavfn.existe) wavfn else Audio.raw2wav(rawfn,wavfn)
  /**
   * Bytes divided by two is the sample count for 16-bit mono, and seconds divides that by the 16
   * kHz rate: 32000 bytes give 16000 samples and 1.0 second.
   */
  def size: Long = (new File(raw)).length / 2
  def seconds: Float = (size / 16000.0).toFloat
  def date: Long = raw.lastModified
  def deleteOnExit {
    rawfn.deleteOnExit
    wavfn.deleteOnExit
    transcripts.foreach(_._2.deleteOnExit)
  }

  /**
   * Produces exactly the text that Audio.apply(save) parses back, keeping the notForScoring flag
   * as "||".
   */
  override def toString(): String = {
    dir +
    (if(notForScoring) " || " else " | ") +
    base
  }

  def copy(save: String,
           dir: String = dir,
           base: String = base,
           trans: collection.mutable.Set[String] = trans): Audio = {
    // The new Audio keeps this one's notForScoring and points at the new save root through a
    // copied Dirs.
    val ret = new Audio(dir,base,trans,notForScoring)(dirs.copy(save=save))
    // If dir, base and save root are all unchanged, no files are copied and both objects refer to
    // the same files.
    if (dir != this.dir ||
        base != this.base ||
        save.getAbsolutePath != dirs.save.getAbsolutePath) { 
      (save / dir).mkdir
      // Reading raw and wav forces their lazy conversion, so both formats exist in the source
      // before copying; transcripts are copied for every type in the passed set.
      FileUtils.copyFile(raw,ret.rawfn)
      FileUtils.copyFile(wav,ret.wavfn)
      trans.foreach(t => FileUtils.copyFile(transcriptfn(t),ret.transcriptfn(t)))
    }
    ret
  }

  /**
   * Lower sv scores mean a closer match: 75 or less maps to 1, 112.5 to 0.5, 150 or more to 0.
   */
  def normalizeSingleRefSVScore(score: java.lang.Float): java.lang.Float =
    math.max(math.min((150f-score)/75f,1f),0f)

  def sv(ref: Audio,
         arch: String = platform,
         normalize: java.lang.Float => java.lang.Float = normalizeSingleRefSVScore _): Float = {
    // A ref that is not for scoring is not run through sv.
    if (ref.notForScoring) {
      dirs.log("ERROR", "sv: given ref is not to be used for scoring, base: " + ref.base)
      0f
    } else {
      // The binary is taken from bin.<arch> under binPrefix; feature settings are fixed, and trial
      // is this audio with ref as the reference.
      val command = dirs.binPrefix / ("bin."+arch) / "sv"
      val commandArgs =
        List("--delta-order","2",
             "--sample-rate","16000",
             "--lo-freq","90",
             "--hi-freq","8000",
             "--window-size","400",
             "--window-overlap","240",
             "--trial",raw,
             "--ref",ref.raw)
      dirs.log("sv command: " + command + " " + commandArgs.mkString(" "))
      val (res, code) = runProcess(command,commandArgs)
      if (code != 0) {
        dirs.log("ERROR", "ERROR running sv on: " + raw + ", with ref: " + ref.raw)
        0f
      } else {
        // If several Score lines appear the last one is kept; with none the score stays 0, which
        // normalizes to 1. A non-zero exit returns 0 without normalizing.
        var score = 0f;
        for (r <- res) {
          dirs.log(r)
          r match {
            case Score(sc,refFrames,trialFrames) => {
              score = sc.toFloat
            }
            case _ => {}
          }
        }
        normalize(score)
      }
    }
  }
  
  /**
   * Same clamped mapping with other constants: 65 or less maps to 1, 100 to 0.5, 135 or more to 0.
   */
  def normalizeMultiRefSVScore(x: java.lang.Float): java.lang.Float = math.max(math.min((135f-x)/70f,1f),0f)

  def multisv(refs: Array[Audio],
              arch: String = platform,
              normalize: java.lang.Float => java.lang.Float = normalizeMultiRefSVScore _): Float = {
    val scoreVector = multisvVectorScore(refs,arch)
    // The vector ends with minScore then its frames ratio, so length-2 is the minimum score. On sv
    // failure or with no Score lines it is Float.MaxValue, which clamps to 0.
    normalize(scoreVector(scoreVector.length-2))
  }

  def multisvVectorScore(refs: Array[Audio],
                         arch: String = platform): Array[java.lang.Float] = {
    // Writes the raw paths of the scoring refs, one per line, to the tmp file passed to sv as
    // --ref-script; playback-only refs are left out.
    dirs.tmpF("list") {f =>
      for (r <- refs) {
        if (r.notForScoring) {
          dirs.log("INFO", "reference \"" + r.base + "\" is for playback only, not for scoring")
        } else {
          f.println(r.raw)
        }
      }
    }
    val command = dirs.binPrefix / ("bin."+arch) / "sv"
    val commandArgs =
      List("--delta-order","2",
           "--sample-rate","16000",
           "--lo-freq","90",
           "--hi-freq","8000",
           "--window-size","400",
           "--window-overlap","240",
           "--trial",raw,
           "--ref-script",dirs.tmp / "list")
    dirs.log("multisv command: " + command + " " + commandArgs.mkString(" "))
    val (res, code) = runProcess(command,commandArgs)
    if (code != 0) {
      dirs.log("ERROR", "multisv ERROR, code = " + code)
      // Two elements, so callers indexing length-2 still work; the worst score, as with no Score lines.
      Array[java.lang.Float](Float.MaxValue, 1f)
    } else {
      // Float.MaxValue is the start so any real score replaces it; with no Score lines both
      // trailing values stay at MaxValue.
      var minScore = Float.MaxValue
      var framesRatioForMinScore = Float.MaxValue
      val retVector = ArrayBuffer[java.lang.Float]()
      // The speech transcript file is rewritten on each successful run and its type registered in
      // trans.
      withPrint(transcriptfn(SVTranscriptName)) {transcriptFile =>
        trans += SVTranscriptName
        var haveIntervals = false
        for (line <- res) {
          dirs.log(line)
          line match {
            case Interval(begin, end, marker, speechDetectScore) => {
              val sds = speechDetectScore.toFloat
              // Scored intervals are kept only before the END marker and only when the score is
              // not -1; the score is stored normalized.
              if (sds != -1f && !haveIntervals) transcriptFile.println(Array[AnyRef](begin, end, marker, normalizeMultiRefSVScore(sds)).mkString(" "))
            }
            case IntervalEndMarker() => {
              haveIntervals = true
            }
            case Score(scoreStr,refFramesStr,trialFramesStr) => {
              val newScore = scoreStr.toFloat
              // Trial frames over ref frames: a 50-frame trial against a 100-frame ref gives 0.5.
              val framesRatio = trialFramesStr.toFloat/refFramesStr.toFloat
              retVector += newScore
              retVector += framesRatio
              if (newScore < minScore) {
                minScore = newScore
                framesRatioForMinScore = framesRatio
              }
            }
            case ShortInterval(begin, end, marker) => {
              transcriptFile.println(Array(begin, end, marker, 0).mkString(" "))
            }
            case _ => {}
          }
        }
      }
      // The result is score/ratio pairs per ref followed by the minimum and its ratio: scores 90
      // and 80 with ratios 0.5 and 0.25 give [90, 0.5, 80, 0.25, 80, 0.25].
      retVector += minScore
      retVector += framesRatioForMinScore
      retVector.toArray
    }
  }

  /**
   * Synchronized on this Audio while it rewrites the shared tmp files and its own transcripts;
   * returns the decoder's overall score and its per-type score maps.
   */
  def hscore(transcript: String,
             dictionary: HTKDictionary,
             letterToSoundClass: LTS,
             configFile: String,
             arch: String = platform) = synchronized {
    dirs.tmpF("analist") {f =>
      // One analysis entry: a label, start 0, the sample count as end, and the raw path.
      f.println("xxx 0 " + size + " " + raw)
    }
    // Punctuation is removed before the transcript is wrapped in sentence markers.
    val strippedTranscript = transcript.replaceAll("\\p{P}","")
    dirs.tmpF("trans") {f => 
      f.println("<s> " + strippedTranscript + " </s> (xxx)")
    }

    // writes one dictionary line per pronunciation of each transcript word, falling back to letter-to-sound
    def writeDict(f: java.io.PrintStream,
                  addSp: Boolean) {
      // The word list includes the <s> and </s> markers and is split on runs of Unicode separator
      // characters.
      for (w <- Array("<s>") ++ transcript.replaceAll("\\p{P}","").trim.split("\\p{Z}+") ++ Array("</s>")) {
        var correct_caps = ""
        // Spellings are tried as given, capitalized, upper case and then lower case; the first
        // with any pronunciation is used, but the dictionary line keeps the original spelling.
        if (dictionary(w).length != 0) {
          correct_caps = w
        } else if(dictionary(w.capitalize).length != 0) {
          correct_caps = w.capitalize
        } else if(dictionary(w.toUpperCase).length != 0) {
          correct_caps = w.toUpperCase
        } else if(dictionary(w.toLowerCase).length != 0) {
          correct_caps = w.toLowerCase
        }
           
        // Words found under no spelling get letter-to-sound pronunciations, written under the
        // upper-cased word.
        if (correct_caps.length == 0) {
          if(addSp) println("INFO: warning: missing word: "+w+" len "+w.length+" hash "+w.hashCode()+" in dict of size "+dictionary.size)
          letterToSoundClass.process(w.toLowerCase).foreach { pronunciation =>
            f.printf("%-30s %s%s\n",
                     w.toUpperCase,
                     pronunciation.mkString(" "),
                     if (addSp) " sp" else "")
          }
        } else {
          dictionary(correct_caps).foreach { p =>
            // In the sp variant each pronunciation except one starting with sil gets a trailing
            // sp.
            if (addSp && p(0) != "sil") {
              f.printf("%-30s %s sp\n", w, p.mkString(" "))
            } else {
              f.printf("%-30s %s\n", w, p.mkString(" "))
            }
          }
        }
      }
    }

    // Both dictionary files are rewritten only for a non-empty transcript; otherwise earlier tmp
    // copies stay as they are.
    if (transcript.length > 0) {
      dirs.tmpF("dict-wo-sp") {f => writeDict(f,false)}
      dirs.tmpF("dict-with-sp") {f => writeDict(f,true)}
    }

    val argsOut = Array(
      "-C",configFile,
      "-arch",arch,
      "-decode",dirs.tmp / "analist",
      "-align-transcript",dirs.tmp / "trans",
      "-base-directory",dirs.binPrefix,
      "-tmpdir",dirs.tmp,
      "-useRunLock","false",
      "-log",dirs.tmp / "hydec.log")
    val decodeDriver = DecodeDriver()
    // ep returns summary scores (prscore, and a possibly null scores map) plus per-file decoder
    // outputs.
    val (m,results) = decodeDriver.ep(argsOut)
    decodeDriver.log.close()
    val layers = layerTranscript(results)
    dirs.log("INFO", "overall score = " + m.prscore.toString)
    if(m.scores != null)
      for ((ty,scores) <- m.scores) {
        dirs.log("INFO", "%s scores\n", ty)
        for ((k,v) <- scores)
          dirs.log("INFO", "   %4s -- %.5f\n", k, v)
      }
    // Only the first file's layers are used, so at least one decoder output is needed; each layer
    // becomes base.LAYER.lab and is added to trans.
    for((tname,events) <- layers.values.head) {
      withPrint(transcriptfn(tname)) { f =>
      	for (e <- events)
  	      f.println(e)
      }
      trans += tname
    }
    (m.prscore,m.scores)
  }

  /**
   * @return Map(fn -> Map(layer -> events))
   */
  def layerTranscript(trans: Iterable[decode.DecoderOutput]): collection.mutable.Map[String, collection.mutable.Map[String, ArrayBuffer[String]]] = {
    // Builds, for each decoder output, a "words" and a "phones" event list using the corpus arc
    // filters.
    val ret = collection.mutable.Map[String, collection.mutable.Map[String, ArrayBuffer[String]]]()

    def add(f: decode.DecoderOutput) {
      // Map(layer -> (layerPredicate, events))
      val sevents = collection.mutable.Map[String,(corpus.Arc=>Boolean,ArrayBuffer[String])](
                      "words" ->
                        (wordsOnly,
                         ArrayBuffer[String]()),
                      "phones" ->
                        (phonesOnly,
                         ArrayBuffer[String]()))
      for (seg <- f.segments) {
        for ((_,(filter,events)) <- sevents) {
          for (ev <- seg.onebest.events(filter)) {
            // Event times are relative to their segment, so the segment start is added: a segment
            // at 1.5 with an event at 0.2–0.4 gives "1.7 1.9 word score".
            events += Array(ev.start+seg.start,
                            ev.end+seg.start,
                            ev.word,
                            ev.score)
                      .mkString(" ")
          }
        }
      }
      // Keyed by the output file name without its last extension; two outputs with the same name
      // keep only the later one.
      ret += (f.fn.getName.replaceFirst("\\.[^.]*$","") ->
              (sevents.map {
                case (key,(filter,evs)) => {
                  dirs.log("INFO", "events : " + evs)
                  (key -> evs)
                }
              }))
    }

    for (f <- trans) add(f)
    
    ret
  }

  /**
   * Java-facing form of hscore with the default arch: the score is boxed, and nested Scala maps
   * become Java map views.
   */
  def jscore(transcript: String,
             dictionary: HTKDictionary,
             letterToSoundClass: LTS,
             configFile: String) = {
    val (score,details) = hscore(transcript,dictionary,letterToSoundClass,configFile)
    import collection.JavaConverters._
    // A null scores map from the decoder becomes an empty Java map, so Java callers never receive
    // null details.
    if(details!=null)
      (new java.lang.Float(score),details.map{case (x,y)=>(x -> y.map{case (z,w)=>(z -> new java.lang.Float(w))}.asJava)}.asJava)
    else
      (new java.lang.Float(score),new java.util.HashMap[String,java.util.Map[String,java.lang.Float]]())
  }
}
