/*
 * Stand-in for JSR-135's javax.microedition.media.PlayerListener, which MicroEmulator has only in
 * MIDP's subset, without the recording events.
 */
package javax.microedition.media;

public interface PlayerListener
{
  String STARTED = "started";
  String END_OF_MEDIA = "endOfMedia";
  String RECORD_STARTED = "recordStarted";
  String RECORD_STOPPED = "recordStopped";

  void playerUpdate( Player player, String event, Object eventData );
}
