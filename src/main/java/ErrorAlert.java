/*
 * Shows an error alert with no timeout. Any command on it calls main.quitApp, so every error shown
 * this way ends the application.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ErrorAlert extends Alert implements CommandListener
{
  public ErrorAlert( String title, String msg )
  {
    super( title, msg, null, AlertType.ERROR );
    setTimeout( FOREVER );
    this.setCommandListener( this );
    main.setDisplayable( this );
  }

  public final void commandAction( Command c, Displayable d )
  {
    main.quitApp();
  }
}
