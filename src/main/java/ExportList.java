/*
 * Lets the user browse file system roots and directories and write a byte array into a chosen
 * directory as a new .wav file. dirStack holds the path from a root down to the current directory,
 * and dirStackPointer marks its top. browse refills the list for a path and records where its
 * fixed ".." and "SAVE HERE" entries landed. commandAction turns a selection into a step down, a
 * step up or a save. Any other command, here Back, opens a new RecorderCanvas. Failures are shown
 * through ErrorAlert.
 */
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class ExportList extends List implements CommandListener 
{
  /**
   * The bytes written out by a save; the reference passed to the constructor is kept as is.
   */
  private byte audio[];
  /**
   * List positions of the ".." and "SAVE HERE" entries. Both are -1 while the roots are listed, so
   * no selection there can match them.
   */
  private int upIndex, saveIndex;
  /**
   * Each entry is a full path built by appending a child name to the entry below it.
   * dirStackPointer is -1 while the roots are listed. Paths are joined by plain concatenation,
   * which relies on the listed root and directory names ending in a slash.
   */
  private String[] dirStack;
  private int dirStackPointer;
             
  public ExportList( byte audio[] ) 
  {
    super( "Export sound", List.IMPLICIT );
    this.audio = audio;
    dirStackPointer = -1;
    dirStack = new String[10];
    browse( null );
    addCommand( new Command( "Back", Command.BACK, 1 ) );
    setCommandListener( this );
    main.setDisplayable( this );
  }
                                                                            
  public final void commandAction(Command c, Displayable d) 
  {
    if( c == SELECT_COMMAND ) 
    { 
      int index;
      
      if( ( index = getSelectedIndex() ) < 0 )
        return;
      
      // Going up pops one level. Popping past the first entry brings back the root list.
      if( index == upIndex ) 
        if( -- dirStackPointer >= 0 )
          browse( dirStack[dirStackPointer] );
        else
          browse( null );
      else if( index == saveIndex ) 
      {
        FileConnection fc = null;
        OutputStream fos = null;

        try 
        {
          // If the name is taken, numbered names are tried counting up from 1: mechafoice.wav,
          // then mechafoice1.wav, then mechafoice2.wav.
          String fileName = "mechafoice.wav";
          fc = 
            (FileConnection)Connector.open( "file:///" +
              dirStack[dirStackPointer] + fileName );
          int suffix = 1;

          // Each probe is closed before the next is opened, so at most one connection is open
          // during the search.
          while( fc.exists() )
          {
            fc.close();
            fileName = "mechafoice" + suffix + ".wav";
            fc = (FileConnection)Connector.open( "file:///" +
              dirStack[dirStackPointer] + fileName );
            suffix ++;
          }
          fc.create();
          
          fos = fc.openOutputStream();
          fos.write( audio );
          fos.flush();
          fos.close();
          fc.close();
          new InfoAlert( "info", "saved to " + fileName );
        } 
        catch( Exception e ) 
        {
          // A failed save closes what it had opened.
          try {
            if( fos != null )
              fos.close();
            if( fc != null )
              fc.close();
          }
          catch( Exception ce ) {
            // ignore
          }
          new ErrorAlert( "error", e.getMessage() );
        }
      } 
      else 
        if( dirStackPointer >= 0 ) 
        {
          // A child is entered only while a slot is free. With 10 slots the deepest path sits at
          // index 9; beyond that, choosing a directory does nothing.
          if( dirStackPointer < dirStack.length - 1 ) 
          {
            String childDirName = dirStack[dirStackPointer] + getString( index );
            dirStack[ ++ dirStackPointer ] = childDirName;
            browse( childDirName );
          }
        } 
        else 
        {
          // From the root list, the chosen entry is a root name and becomes the first stack entry.
          dirStack[0] = getString( index );
          dirStackPointer = 0;
          browse( dirStack[ dirStackPointer ] );
        }
    } 
    else
      new RecorderCanvas();
  }
                                                                            
  private void browse(String dirname) 
  {
    // Empties the list before it is refilled.
    while( size() > 0 ) 
      delete( getSelectedIndex() );
                                                                                
    FileConnection curDir = null, curChild = null;

    try 
    {
      if( dirname == null ) 
      {
        Enumeration e = FileSystemRegistry.listRoots();
        
        while( e.hasMoreElements() )
          append( (String)e.nextElement(), null );
                                                                  
        upIndex = -1;
        saveIndex = -1;
      } 
      else 
      {
        // The two fixed entries are appended first, so they get indices 0 and 1 and directory
        // names follow them.
        upIndex = this.append( ".." , null );
        saveIndex = this.append( "SAVE HERE" , null );
        curDir = 
          (FileConnection)Connector.open( "file:///" + dirname );
        Enumeration fileList = curDir.list();
                                                                                
        while( fileList.hasMoreElements() ) 
        {
          String childName = (String)fileList.nextElement();
          // Only directories are listed. Each child is opened just to test isDirectory and is
          // closed before the next one is opened.
          curChild = (FileConnection)Connector.open( "file:///" +
            dirname + childName );
          
          if( curChild.isDirectory() ) 
            this.append( childName, null  );
          
          curChild.close();
        }
        
        curDir.close();
      }
    } 
    catch( Exception e ){
      // A failed listing closes what it had opened.
      try {
        if( curChild != null )
          curChild.close();
        if( curDir != null )
          curDir.close();
      }
      catch( Exception ce ) {
        // ignore
      }
      new ErrorAlert( "error", e.getMessage() );
    }
  }
}
