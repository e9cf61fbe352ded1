/*
 * Drives the RecorderCanvas animation from a timer that fires every 100 ms. Each tick may start a
 * one-frame blink. While playing, it advances the mouth frame and sometimes jerks the eyes; while
 * processing, it sweeps the eyes along with the progress. It also advances the panel timer, and
 * repaints only when something visible changed.
 */
import java.util.Timer;
import java.util.TimerTask;

final class RepaintTask extends TimerTask
{
  private Timer timer;
  private final RecorderCanvas canvas;
  
  public RepaintTask( RecorderCanvas canvas )
  {
    this.canvas = canvas;
    timer = new Timer();
    // Scheduling happens in the constructor, so creating the task starts it. Ten ticks a second
    // match waveform's one level per tenth of a second.
    timer.scheduleAtFixedRate( this, 100, 100 );
  }

  public final void run()
  {
    boolean repaint = false;
    
    // randomly blink
    if( RecorderCanvas.getRandom( canvas ).nextInt( 30 ) == 0 )
    {
      // Odds of one in 30 per tick give a blink about every three seconds.
      RecorderCanvas.setBlinking( canvas, true );
      repaint = true;
    }
    
    // playing, advance mouth frame and shake eyes
    if( RecorderCanvas.getState( canvas ) == RecorderCanvas.STATE_PLAYING )
    {
      RecorderCanvas.nextFrame( canvas );
      
      // shake eyes
      if( RecorderCanvas.getRandom( canvas ).nextInt(10) == 0 )
        RecorderCanvas.moveOffset( canvas,
          RecorderCanvas.getRandom( canvas ).nextInt( canvas.getWidth() ) - canvas.getWidth() / 2,
          RecorderCanvas.getRandom( canvas ).nextInt( canvas.getHeight() ) - canvas.getHeight() / 2 );
      
      repaint = true;
    }
    else 
    if( RecorderCanvas.getProcessingThread( canvas ) != null && // processing
        RecorderCanvas.getSampleCount( canvas ) > 0 )
    {
      // The eyes sweep from half a width left to half a width right as progress goes from 0 to
      // sampleCount.
      RecorderCanvas.moveOffset( canvas,
        ( RecorderCanvas.getProgress( canvas ) - 
          RecorderCanvas.getSampleCount( canvas ) / 2 ) * canvas.getWidth() / 
          RecorderCanvas.getSampleCount( canvas ), 
        - canvas.getHeight() / 2 );
      
      repaint = true;
    }

    // advance panel timer
    if( RecorderCanvas.getPanelTimer( canvas ) < 50 )
    {
      // panelTimer stops counting at 50, the hidden position, until refreshPanel lowers it.
      RecorderCanvas.nextPanelTimer( canvas );

      // repaint while the panel slides in or out
      if( !repaint && 
          ( RecorderCanvas.getPanelTimer( canvas ) <= 5 ||
            RecorderCanvas.getPanelTimer( canvas ) >= 40 ) )
        repaint = true;
    }
    
    // repaint
    if( repaint )
      canvas.repaint();
  }
  
  /**
   * Cancelling the timer ends all further ticks; this task cannot be scheduled again.
   */
  public final void stop() 
  {
    timer.cancel();
  }
}
