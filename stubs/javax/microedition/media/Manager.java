/*
 * Stand-in for JSR-135's javax.microedition.media.Manager: MicroEmulator's gives no capture player,
 * and its WAV player needs a sound card. This one hands out the two devices of the stand-in phone.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

public final class Manager
{
  /** "capture://audio..." gives the microphone. */
  public static Player createPlayer( String locator ) throws IOException, MediaException
  {
    if( locator.startsWith( "capture://audio" ) )
      return new Microphone();
    throw new MediaException( "no player for " + locator );
  }

  /** "audio/x-wav" gives the speaker, playing the stream. */
  public static Player createPlayer( InputStream stream, String type ) throws IOException, MediaException
  {
    if( type.equals( "audio/x-wav" ) )
      return new Speaker( stream );
    throw new MediaException( "no player for " + type );
  }
}
