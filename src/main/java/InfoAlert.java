/*
 * Shows an info alert with no timeout and remembers the displayable that was current before it.
 * Any command puts that displayable back, so the alert returns to whatever showed it.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class InfoAlert extends Alert implements CommandListener
{
  private Displayable last;

  public InfoAlert( String title, String msg )
  {
    super( title, msg, null, AlertType.INFO );
    setTimeout( FOREVER );
    this.setCommandListener( this );
    last = main.getDisplayable();
    main.setDisplayable( this );
  }

  public final void commandAction( Command c, Displayable d )
  {
    main.setDisplayable( last );
  }
}
