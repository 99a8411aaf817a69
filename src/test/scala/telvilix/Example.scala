/*
 * Runs the trial through every scoring job: it prints the trial's length, sv against the first
 * reference, multisv against all references, hscore's score and each transcript file, then copies
 * the trial to the folder named save plus -copy.
 */
package telvilix

import corpus.{HTKDictionary, LTS}
import telvilix.dirs.Dirs
import telvilix.speech.Audio

/**
 * Runs every job on the caller's files:
 * Example <save> <dictionary> <transcript> "<dir> | <trial>" "<dir> | <ref>" ...
 */
object Example {
  def main(args: Array[String]): Unit = {
    val Array(save, dictionary, transcript, recordings @ _*) = args
    implicit val dirs = Dirs(save + "-tmp", save, "stubs")
    // The first recording is the trial; without one this match throws, and without a reference
    // refs.head does.
    val trial :: refs = recordings.toList.map(Audio(_))
    println(s"$trial: ${trial.seconds} s")
    println(s"sv against ${refs.head}: ${trial.sv(refs.head)}")
    println(s"multisv against ${refs.mkString(", ")}: ${trial.multisv(refs.toArray)}")
    println("hscore: " + trial.hscore(transcript, new HTKDictionary(dictionary), new LTS(), "none")._1)
    for ((t, fn) <- trial.transcripts) println(s"$t transcript:\n" + io.Source.fromFile(fn).mkString)
    val copy = trial.copy(save + "-copy")
    println(s"copied to ${copy.dirs.save}: $copy")
  }
}
