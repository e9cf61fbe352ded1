/*
 * Stand-in for the phone's microphone, a device these machines lack. It hears the PCM WAV file
 * (with the canonical 44-byte header) named by the system property "microphone", from the start
 * each time a take starts, in real time. A take holds what it heard until commit, up to the file's
 * end, as a WAV file with the file's own format.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Enumeration;

import javax.microedition.media.control.RecordControl;

import org.microemu.midp.media.BasicPlayer;

final class Microphone extends BasicPlayer implements RecordControl
{
  private final byte wav[];
  private OutputStream recordStream;
  /** When the take started, in ms; -1 while there is none. */
  private long recordStart = -1;

  Microphone() throws MediaException
  {
    String name = System.getProperty( "microphone" );

    try
    {
      wav = Files.readAllBytes( Paths.get( name ) );
    }
    catch( Exception e )
    {
      throw new MediaException( "no microphone file " + name );
    }
  }

  /** Reads a little-endian number of n bytes. */
  static int get( byte data[], int at, int n )
  {
    int value = 0;

    for( int i = n - 1; i >= 0; i -- )
      value = value << 8 | data[at + i] & 0xff;
    return value;
  }

  private static void put( byte data[], int at, int value )
  {
    for( int i = 0; i < 4; i ++ )
      data[at + i] = (byte)( value >> 8 * i );
  }

  private void send( String event )
  {
    for( Enumeration e = getListenersVector().elements(); e.hasMoreElements(); )
      ( (PlayerListener)e.nextElement() ).playerUpdate( this, event, null );
  }

  public Control getControl( String type )
  {
    return type.equals( "RecordControl" ) ? this : null;
  }

  public Control[] getControls()
  {
    return new Control[] { this };
  }

  public String getContentType()
  {
    return "audio/x-wav";
  }

  public void close()
  {
    setState( CLOSED );
  }

  public void setRecordStream( OutputStream stream )
  {
    recordStream = stream;
  }

  public void startRecord()
  {
    if( recordStart < 0 )
    {
      recordStart = System.currentTimeMillis();
      send( PlayerListener.RECORD_STARTED );
    }
  }

  public void stopRecord()
  {
    if( recordStart >= 0 )
    {
      recordStart = -1;
      send( PlayerListener.RECORD_STOPPED );
    }
  }

  public void commit() throws IOException
  {
    if( recordStart < 0 )
      return;

    // sample rate at 24, block align at 32
    long heard = ( System.currentTimeMillis() - recordStart ) * get( wav, 24, 4 ) / 1000;
    int blockAlign = get( wav, 32, 2 );
    int size = (int)Math.min( heard, ( wav.length - 44 ) / blockAlign ) * blockAlign;
    byte header[] = new byte[44];

    System.arraycopy( wav, 0, header, 0, 44 );
    put( header, 4, 36 + size );
    put( header, 40, size );
    recordStream.write( header );
    recordStream.write( wav, 44, size );
    stopRecord();
  }
}
