/*
 * Stand-in for the phone's speaker, a device these machines lack: it plays a WAV stream in real
 * time, without sound. END_OF_MEDIA follows STARTED when the sound's duration (from its header) has
 * passed, unless stop halts it first.
 */
package javax.microedition.media;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import org.microemu.midp.media.BasicPlayer;

final class Speaker extends BasicPlayer implements Runnable
{
  /** In ms. */
  private final long duration;
  /** What has been played, in ms, while stopped. */
  private long position;
  /** When the sound would have started from its beginning, in ms, while playing. */
  private long startedAt;
  private Thread playing;

  Speaker( InputStream stream ) throws IOException
  {
    byte header[] = new byte[44];

    new DataInputStream( stream ).readFully( header );
    // data size at 40, byte rate at 28
    duration = Microphone.get( header, 40, 4 ) * 1000L / Microphone.get( header, 28, 4 );
  }

  private void send( String event )
  {
    for( Enumeration e = getListenersVector().elements(); e.hasMoreElements(); )
      ( (PlayerListener)e.nextElement() ).playerUpdate( this, event, null );
  }

  public void start()
  {
    synchronized( this )
    {
      if( playing != null )
        return;
      // at the end, it plays again from the beginning
      if( position >= duration )
        position = 0;
      startedAt = System.currentTimeMillis() - position;
      setState( STARTED );
      playing = new Thread( this );
      playing.start();
    }
    send( PlayerListener.STARTED );
  }

  public void run()
  {
    synchronized( this )
    {
      long left;

      while( playing == Thread.currentThread() &&
             ( left = startedAt + duration - System.currentTimeMillis() ) > 0 )
        try {
          wait( left );
        }
        catch( InterruptedException e ) {
          return;
        }

      if( playing != Thread.currentThread() )
        return;
      playing = null;
      position = duration;
      setState( PREFETCHED );
    }
    send( PlayerListener.END_OF_MEDIA );
  }

  public synchronized void stop()
  {
    if( playing != null )
    {
      position = System.currentTimeMillis() - startedAt;
      playing = null;
      setState( PREFETCHED );
      notifyAll();
    }
  }

  /** Takes and gives microseconds. */
  public synchronized long setMediaTime( long now )
  {
    position = Math.min( Math.max( now / 1000, 0 ), duration );
    startedAt = System.currentTimeMillis() - position;
    notifyAll();
    return position * 1000;
  }

  public void close()
  {
    stop();
    setState( CLOSED );
  }

  public String getContentType()
  {
    return "audio/x-wav";
  }

  public Control getControl( String type )
  {
    return null;
  }

  public Control[] getControls()
  {
    return new Control[0];
  }
}
