import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It shows the recorder screen, and stops its capture while the MIDlet is paused or
 * destroyed.
 */
public final class main extends MIDlet
{
  private static main midlet;
  /**
   * The recorder screen whose capture was stopped, so that it is stopped only once and resumed by
   * the next startApp.
   */
  private RecorderCanvas stopped;

  protected void startApp()
  {
    midlet = this;

    if( stopped != null )
    {
      stopped.startCapture();
      stopped = null;
    }
    else if( getDisplayable() == null )
      new RecorderCanvas();
  }

  protected void pauseApp()
  {
    stopCapture();
  }

  protected void destroyApp( boolean unconditional )
  {
    stopCapture();
  }

  private void stopCapture()
  {
    Displayable d = getDisplayable();

    if( stopped == null && d instanceof RecorderCanvas )
      ( stopped = (RecorderCanvas)d ).stopCapture();
  }

  static void setDisplayable( Displayable d )
  {
    Display.getDisplay( midlet ).setCurrent( d );
  }

  static Displayable getDisplayable()
  {
    return Display.getDisplay( midlet ).getCurrent();
  }

  static void quitApp()
  {
    midlet.destroyApp( true );
    midlet.notifyDestroyed();
  }
}
