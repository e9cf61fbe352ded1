/*
 * Records audio from the microphone and turns the take into an 8-bit mono WAV, modulated by a sine
 * wave with an optional echo. It then plays the result while drawing an animated head whose mouth
 * follows the level of the output. The constructor sets up the capture player and its
 * RecordControl. playerUpdate and commandAction move a state byte between idle, recording,
 * processing and playing, and swap the soft commands to match. Stopping a recording copies the
 * buffer and starts run on its own thread, which builds wavData and waveform and then starts
 * playbackPlayer. A RepaintTask reads and nudges the frame, offsets, blink flag and panel timer
 * through the static accessors at the end.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.RecordControl;

public final class RecorderCanvas extends Canvas implements Runnable, CommandListener, PlayerListener
{
  // microphone stuff
  private Player capturePlayer, playbackPlayer;
  /**
   * Taken from capturePlayer after realize. It writes each take into recordBuffer, which has to be
   * attached again after every commit.
   */
  private RecordControl recordControl;
  private ByteArrayOutputStream recordBuffer;

  // recorded data
  private byte audioData[], wavData[], waveform[];

  /**
   * Non-null while run is working; run clears it as its last step, and startProcessing waits on
   * it.
   */
  private Thread processingThread;
  /**
   * Cleared by Stop during processing or by stopCapture. run checks it before each sample, and
   * once it is false the partial output is thrown away.
   */
  private boolean processing;
  /**
   * frame indexes waveform during playback and is advanced by RepaintTask. offsetX and offsetY aim
   * the pupils and tilt the mouth. sampleCount and progress drive the progress bar and the eye
   * sweep.
   */
  private int frame, offsetX, offsetY, sampleCount, progress;
  private RepaintTask repaintTask;
  private Random random;
  /**
   * Holds one of the STATE_ constants; commandAction and paint both switch on it.
   */
  private byte state;
  /**
   * Set by RepaintTask for a single paint; paint clears it again.
   */
  private boolean blinking;
  
  // sound parameters
  private byte selectedControl, panelTimer, frequency = 30, reverb = 0;
  
  // states
  final static byte STATE_IDLE = 0, STATE_RECORDING = 1, STATE_PLAYING = 2, STATE_PROCESSING = 3;
  
  // commands
  private Command recordCommand, exitCommand, saveCommand, playCommand, stopCommand, processCommand;
  
  /**
   * Returns to idle and offers only the commands whose data exists. Play appears once a playback
   * player exists, Process once a take was captured, and Save once a WAV was built.
   */
  private void resetToIdle()
  {
    state = STATE_IDLE;
    frame = 0;
    offsetX = offsetY = 0;
    removeCommand( stopCommand );
    addCommand( recordCommand );
    addCommand( exitCommand );
    if( playbackPlayer != null )
      addCommand( playCommand );
    if( audioData != null )
      addCommand( processCommand );
    if( wavData != null )
      addCommand( saveCommand );
    repaint();
  }

  /**
   * Leaves only Stop and Exit on screen. Callers set state before calling, so the repaint shows
   * the new status.
   */
  private void enterBusyState() 
  {
    frame = 0;
    offsetX = offsetY = 0;
    removeCommand( recordCommand );
    removeCommand( playCommand );
    removeCommand( processCommand );            
    removeCommand( saveCommand );
    addCommand( stopCommand );
    repaint();
  }

  private void enterPlayingState() 
  {
    // state must be PLAYING before the repaint in enterBusyState.
    state = STATE_PLAYING;
    enterBusyState();
  }
  
  /**
   * Builds all commands before touching the media API, because startCapture calls resetToIdle,
   * which needs them. If anything fails, an ErrorAlert is shown instead of this canvas.
   */
  public RecorderCanvas()
  {
    super();

    // initialize
    panelTimer = 0;
    offsetX = offsetY = 0;
    random = new Random();
    
    // the commands
    recordCommand = new Command( "Record", Command.OK, 1 );
    stopCommand = new Command( "Stop", Command.OK, 1 );
    exitCommand = new Command( "Exit", Command.EXIT, 2 );
    saveCommand = new Command( "Save", Command.ITEM, 2 );
    playCommand = new Command( "Play", Command.ITEM, 2 );
    processCommand = new Command( "Process", Command.ITEM, 2 );
    
    // listen to commands
    this.setCommandListener( this );
    
    try 
    {
      // initialize microphone stuff
      capturePlayer = Manager.createPlayer( "capture://audio?encoding=pcm" );
      capturePlayer.addPlayerListener( this );
      // Controls are only available from a realized player, so realize comes before getControl.
      capturePlayer.realize();
      recordControl = (RecordControl)capturePlayer.getControl( "RecordControl" );

      // check format
      String type;
      
      // Any of three WAV content types is accepted, because run reads its format fields from a
      // 44-byte WAV header at the start of the take.
      if( ( type = recordControl.getContentType() ).compareTo( "audio/x-wav" ) != 0 &&
          type.compareTo( "audio/wav" ) != 0 && type.compareTo( "audio/wave" ) != 0 ) 
      {
        capturePlayer.close();
        new ErrorAlert( "error", "incompatible media format,\nexpected:'audio/x-wav',\ngot:'" + type + "'" );
        return;
      }

      // initialize record stream
      recordBuffer = new ByteArrayOutputStream( 16 * 1024 );
      // The stream must be in place before startRecord, which writes into it.
      recordControl.setRecordStream( recordBuffer );

      // show the canvas
      main.setDisplayable( this );
      
      // start the capture
      startCapture();
    }
    catch( Exception e )
    {
      new ErrorAlert( "error",
        "could not initialize sound capture\n" + e.getMessage() );
    }      
  }

  /**
   * Events from playbackPlayer switch between playing and idle. All other events come from
   * capturePlayer and concern recording.
   */
  public final void playerUpdate( Player player, String event, Object eventData )
  {
    if( player == playbackPlayer ) 
    {
      if( event == PlayerListener.END_OF_MEDIA )
        this.resetToIdle();
      else if( event == PlayerListener.STARTED )
        this.enterPlayingState();
    } 
    else 
    {
      // RECORD_STARTED follows startRecord from the Record command, so the busy commands appear
      // only once capture has really begun.
      if( event == PlayerListener.RECORD_STARTED )
      {
        state = STATE_RECORDING;
        enterBusyState();
      }
      // commit() stops the take too, and that event may come once processing has begun.
      else if( event == PlayerListener.RECORD_STOPPED && state == STATE_RECORDING ) 
        this.resetToIdle();
    }
  }
    
  /**
   * Exit is handled in every state. Otherwise the same soft key means different things by state:
   * the OK key is Record while idle and Stop otherwise.
   */
  public final void commandAction( Command c, Displayable d )
  {
    if( c == exitCommand )
    {
      main.quitApp();
      return;
    }
    
    // what to do depends on the moment
    switch( state )
    {
      case STATE_IDLE :
      {
        if( c == recordCommand ) 
        {
          // Starting a recording does not change state here; state moves to RECORDING only when
          // RECORD_STARTED arrives in playerUpdate.
          recordControl.startRecord();
          
          // release the previous playback
          if( playbackPlayer != null ) 
          {
            // The old playback is closed so that Play is not offered again until processing builds
            // a new player.
            playbackPlayer.close();
            playbackPlayer = null;
          }
        }
        else if( c == playCommand ) 
        {
          if( playbackPlayer != null )
            try {
              playbackPlayer.start();
            } 
            catch( MediaException me ) {
              new ErrorAlert("error", me.getMessage());
            }
        } 
        else if( c == processCommand )
        {
          // check if audio has been captured
          if( audioData != null )
            this.startProcessing();
        } 
        else if( c == saveCommand )
        {
          if( wavData != null ) 
          {
            // supported by the handset ?
            String fcVersion = System.getProperty("microedition.io.file.FileConnection.version");
            
            if( fcVersion != null )
            {
              // The capture player is closed before leaving. Back from ExportList builds a new
              // RecorderCanvas, so this instance is not shown again.
              capturePlayer.close();
              new ExportList( wavData );
            }
            else
              new InfoAlert( "error", "File connection is not supported." );
          }
        }
        break;
      }
       
      case STATE_RECORDING : 
      {
        // commit the data
        try {
          recordControl.commit();
          // The bytes are copied out before reset empties the buffer for the next take.
          audioData = recordBuffer.toByteArray();
          recordBuffer.reset();
          // After commit the stream is set again so that the next startRecord has somewhere to
          // write.
          recordControl.setRecordStream( recordBuffer );
          this.startProcessing();
        }
        catch( IOException e ) {
          new ErrorAlert( "error", e.getMessage() );
        }
        break;
      }
      
      case STATE_PLAYING : 
      {
        // stop playback
        try {
          // Rewinds so the next Play starts from the beginning.
          playbackPlayer.stop();
          playbackPlayer.setMediaTime( 0 );
          this.resetToIdle();
        } 
        catch( MediaException me ) {
          new ErrorAlert( "error", me.getMessage() );
        }
        break;
      }
      
      case STATE_PROCESSING : 
      {
        // Only asks run to stop. run then discards wavData and waveform and calls resetToIdle
        // again.
        processing = false;
        this.resetToIdle();
        break;
      }
    }
  }
  
  private void setOffset( int x, int y )
  {
    offsetX = x; 
    offsetY = y;
  }

  /**
   * Draws the head from fractions of the canvas size, so it scales with the screen: shadows first,
   * the blue shapes over them, then the status text and the sliding control panel.
   */
  protected final void paint( Graphics g )
  {
    g.setColor( 0x808080 );
    g.fillRect( 0, 0, this.getWidth(), this.getHeight() );
    
    g.setColor( 0x606060 );
    g.drawRect( 0, 0, this.getWidth() - 1, this.getHeight() - 1 );

    int width = this.getWidth();
    int height = this.getHeight();
    // Shadow thickness is 1/80 of the height, e.g. 3 pixels on a 240-pixel-high screen.
    int shadow = height / 80;
    // Head widths follow frequency. At the default 30, upperWidth is 60/80 of the width and
    // lowerWidth is 50/80.
    int upperWidth = width * ( 30 + frequency ) / 80;
    // Across frequency's range of 5 to 40, the upper part widens from 35/80 to 70/80 of the width
    // while the lower part narrows from 75/80 to 40/80.
    int lowerWidth = width * ( 80 - frequency ) / 80;
    int top = height / 6;
    int size = height / 2;
    int round = upperWidth / 8;
    
    // render some shades
    g.setColor( 0x000000 ); // black
    g.fillRoundRect( ( width - upperWidth ) / 2 - shadow, top - shadow,
      upperWidth + shadow * 2, size + shadow * 2, round, round );     

    // top is reused here for the lower part's shadow.
    top = 2 * height / 5;
    g.fillRoundRect( ( width - lowerWidth ) / 2 - shadow, top - shadow,
      lowerWidth + shadow * 2, size + shadow * 2, round, round );     
    
    // render the head
    g.setColor( 0x0000a0 ); // blue
    g.fillRoundRect( ( width - upperWidth ) / 2, height / 6, upperWidth, size, round, round );
    g.fillRoundRect( ( width - lowerWidth ) / 2, 2 * height / 5, lowerWidth, size, round, round );

    // the mouth
    int maxMouth = height / 20;
    int mouth = 0;
    
    // use the waveform while it is available
    if( waveform != null && frame < waveform.length ) 
    {
      // val is the smoothed output level for this tenth of a second. Above 10 the mouth opens
      // fully; below that it scales, e.g. val 8 on a 200-pixel height opens 8 of the 10 possible
      // pixels.
      byte val = waveform[frame];
      
      if( val > 10 )
        mouth = maxMouth;
      else
        mouth = val * height / 200;
    }
    
    // draw
    int mouthLeft = width / 2 - lowerWidth / 3;
    int mouthTop = height / 4;
    int mouthWidth = 2 * lowerWidth / 3;
    // The start angle of the mouth arc tilts 40 degrees per full canvas width of offsetX, so an
    // offset of half the width turns it 20 degrees.
    int mouthOrientation = 255 - offsetX * 40 / this.getWidth();
    
    g.setColor( 0x000000 );
    // The black arc grows taller by mouth while the blue arc drawn over it shrinks by the same
    // amount, so the visible dark gap widens.
    g.fillArc( mouthLeft, size, mouthWidth, mouthTop + mouth, mouthOrientation, 60 );
    
    g.setColor( 0x0000a0 );
    g.fillArc( mouthLeft, size - shadow, mouthWidth, 
      mouthTop - mouth - shadow, 180, 180 );
    
    // BUTTONS - coordinates for eyes
    int eyesHeight = height / 7; // buttons in the middle - draw shadow as black rounded rect
    int eyesTop = mouthTop;
    int shadowHeight = ( eyesHeight + shadow ) * 2;
    int leftEyeLeft = ( width - upperWidth / 5 ) / 2 - eyesHeight;
    int rightEyeLeft = ( width + upperWidth / 5 ) / 2;

    // eyes shadow
    g.setColor( 0x000000 );
    g.fillRoundRect( leftEyeLeft - shadow, eyesTop - shadow, 
      eyesHeight + shadow * 2, shadowHeight, 4, 4 );
    
    g.fillRoundRect( rightEyeLeft - shadow, eyesTop - shadow, 
      eyesHeight + shadow * 2, shadowHeight, 4, 4 );

    if( !blinking ) 
    {
      // draw eyes and aim them a bit
      int irisHeight = 3 * eyesHeight / 2;
      
      // red iris
      g.setColor( 0xff0000 );
      g.fillRoundRect( leftEyeLeft, eyesTop, eyesHeight, irisHeight, 4, 4 );
      g.fillRoundRect( rightEyeLeft, eyesTop, eyesHeight, irisHeight, 4, 4 );

      // black pupil
      g.setColor( 0x000000 );
      
      // An offsetY of half the height moves the pupils a quarter of an eye height. An offsetX of
      // half the width moves them an eighth of an eye height sideways.
      int pupilTop = eyesTop + 3 * eyesHeight / 4 + offsetY * eyesHeight / 2 / getHeight();
      int pupilShift = offsetX * eyesHeight / 4 / getWidth();
      int pupilSize = width / 20;
      
      g.fillArc( ( width - upperWidth / 5 ) / 2 - eyesHeight / 2 + pupilShift, pupilTop,
        pupilSize, pupilSize, 70, 340 );
      g.fillArc( rightEyeLeft + eyesHeight / 4 + pupilShift, pupilTop,
        pupilSize, pupilSize, 70, 340 );
    }
    else // blinking, wont blink next time
    {
      blinking = false; // eyes open again (blinking lasts 1 frame)
      // Requests another paint at once, so the closed eyes show for only one frame instead of
      // until the next timer tick.
      repaint();
    }
      
    // nostrils below the eyes
    eyesTop += shadowHeight;
    // The nostrils sit just below the eye shadow boxes.
    g.fillArc( width / 2 - upperWidth / 15, eyesTop, width / 30, width / 40, 0, 360 );
    g.fillArc( width / 2 + upperWidth / 40, eyesTop, width / 30, width / 40, 0, 360 );

    // status display at top
    Font font = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
    g.setFont( font );
    int fontHeight = font.getHeight();
    int fy = fontHeight + 4;
    
    g.setColor( 0xffffff );
    g.drawString( "mobile.example", 4, 4, Graphics.TOP|Graphics.LEFT );
    
    switch( state )
    {
      case STATE_PLAYING:
        g.setColor( 0x00ff00 );
        g.drawString( "PLAYING", 4, fy, Graphics.TOP|Graphics.LEFT );
        break;
        
      case STATE_RECORDING:
        g.setColor( 0xff0000 );
        g.drawString( "RECORDING", 4, fy, Graphics.TOP|Graphics.LEFT );
        break;
        
      case STATE_PROCESSING:
        g.setColor( 0x00fff0 );
        g.drawString( "PROCESSING", 4, fy, Graphics.TOP|Graphics.LEFT );
        
        // The bar width in pixels is drawn in 10-pixel blocks. For example, half done on a
        // 240-wide canvas gives fx 120 and 12 blocks.
        int fx = sampleCount > 0 ? this.getWidth() * progress / sampleCount : 0;

        for( int x = 0; x < fx; x += 10 ) 
        {
          g.setColor( 0x00ff00 );
          g.fillRect( x, 4, 8, fontHeight );
          g.setColor( 0x000f00 );
          g.drawRect( x, 4, 8, fontHeight );
        }
        
        break;
        
      default:
        g.setColor( 0x0000ff );
        g.drawString( "IDLE", 4, fy, Graphics.TOP|Graphics.LEFT );
    }
    
    // draw panel 
    if( panelTimer < 50 )
    {
      // The panel is drawn while panelTimer is below 50, and RepaintTask raises it once per tick.
      font = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );
      g.setFont( font );
      fontHeight = font.getHeight();

      // panel offset
      int panelOffset;
      // The panel slides up over ticks 0 to 5, stays, then slides down over ticks 41 to 50. At
      // tick 45 it shows half its height.
      int panelHeight = 2 * ( fontHeight + 4 );

      // choose panel position
      if( panelTimer <= 5 )
        panelOffset = panelTimer * panelHeight / 5;
      else if( panelTimer > 40 )
        panelOffset = ( 50 - panelTimer ) * panelHeight / 10;
      else
        panelOffset = panelHeight;

      // show 
      int y = this.getHeight() - panelOffset;
      // Both bars start after room for the label "FREQ.", measured in the small font.
      int labelWidth = font.stringWidth( "FREQ." );
      int barWidth = this.getWidth() - 8 - labelWidth;
      int barLeft = labelWidth + 4;
      int freqFill;
      
      if( frequency < 15 )
        g.setColor( 0xa00000 ); //dark red
      else if( frequency > 25 )
        g.setColor( 0x0000a0 ); //dark blue
      else
        g.setColor( 0x00a000 ); //dark green

      // The fill scales frequency over 5 to 40, so the default 30 fills 25/35 of the bar.
      g.fillRect( barLeft, y, freqFill = ( frequency - 5 ) * barWidth / ( 40 - 5 ), fontHeight );
      g.setColor( 0x404040 ); //dark grey
      g.fillRect( barLeft + freqFill, y, barWidth - freqFill, fontHeight );
      
      if( selectedControl == 0 )
        g.setColor( 0xffffff ); //white
      else
        g.setColor( 0x606060 ); //grey
      
      g.drawString( "FREQ.", 4, y, Graphics.TOP|Graphics.LEFT );
      g.drawRect( barLeft, y, barWidth, fontHeight );
      y += fontHeight + 4;
    
      g.setColor( 0xa00000 ); //dark red
      // Reverb fills in twentieths: 0 leaves the bar empty and 20 fills it.
      g.fillRect( barLeft, y, reverb * barWidth / 20, fontHeight );
      g.setColor( 0x404040 );
      g.fillRect( barLeft + reverb * barWidth / 20, y, barWidth - reverb * barWidth / 20, fontHeight );
      
      if( selectedControl == 1 )
        g.setColor( 0xffffff ); //white
      else
        g.setColor( 0x606060 ); //grey
      
      g.drawString( "RVRB.", 4, y, Graphics.TOP|Graphics.LEFT );
      g.drawRect( barLeft, y, barWidth, fontHeight );
    }
  }
  
  /**
   * With two controls, both directions simply switch between 0 and 1. refreshPanel runs first so
   * the panel is visible.
   */
  private void toggleControl( boolean up )
  {
    this.refreshPanel();
    
    if( up )
      if( selectedControl > 0 )
        selectedControl --;
      else
        selectedControl = 1;
    else
      if( selectedControl <= 0 )
        selectedControl ++;
      else
        selectedControl = 0;
  }
  
  /**
   * Clamps frequency to 5..40 and reverb to 0..20, and turns the eyes toward the value just
   * changed.
   */
  private void adjustControl( boolean up )
  {
    this.refreshPanel();
    
    switch( selectedControl ) 
    {
      case 0 :
        if( up )
        {
          if( frequency < 40 )
            frequency ++;
        }
        else
          if( frequency > 5 )
            frequency --;
        // At frequency 25 the eyes look straight ahead. At 40 they shift right by 15/35 of the
        // width; at 5 they shift left by 20/35.
        setOffset( ( frequency - 25 ) * this.getWidth() / ( 40 - 5 ), this.getHeight() / 2 );
        break;
        
      case 1 :
        if( up )
        {
          if( reverb < 20 )
            reverb ++;
        }
        else
          if( reverb > 0 )
            reverb --;
        setOffset( ( reverb - 12 ) * this.getWidth() / 18, 
          this.getHeight() / 2 + this.getHeight() / 20 );
        break;
    }
  }
  
  /**
   * Brings the panel back without a jump. A hidden panel at 50 restarts at 0, and a fully shown
   * one is set to 5, which gives it another 35 ticks. One sliding out, e.g. at tick 46 showing
   * 4/10 of its height, maps to tick 2, which shows the same 2/5 while sliding in.
   */
  private void refreshPanel()
  {
    if( panelTimer >= 50 ) 
      panelTimer = 0;
    else if( panelTimer > 40 )
      panelTimer = (byte)( ( 50 - panelTimer ) / 2 );
    else if( panelTimer > 5 )
      panelTimer = 5;
    repaint();
  }
  
  /**
   * Up and Down choose the control and Left and Right change it; keyRepeated repeats only Left and
   * Right.
   */
  protected final void keyPressed( int v )
  {
    switch( getGameAction(v) ) 
    {
      case Canvas.UP: this.toggleControl( true ); break;
      case Canvas.DOWN: this.toggleControl( false ); break;
      case Canvas.LEFT: this.adjustControl( false ); break;
      case Canvas.RIGHT: this.adjustControl( true ); break;
    }
  }
         
  protected final void keyRepeated( int v )
  {
     switch( getGameAction(v) ) 
     {
      case Canvas.LEFT: this.adjustControl( false ); break;
      case Canvas.RIGHT: this.adjustControl( true ); break;
     }
  }
  
  private void startProcessing() 
  {
    // A cancelled thread that is still running would share the buffers, so it ends first.
    if( processingThread != null )
      try {
        processingThread.join();
      }
      catch( InterruptedException e ) {
        // ignore
      }
    // State and commands change before the thread starts, so Stop already cancels this run.
    state = STATE_PROCESSING;
    enterBusyState();
    // Set before start, so run's loop sees true from its first check.
    processing = true;
    processingThread = new Thread( this );
    processingThread.start();
  }
  
  /**
   * Reads the format fields of the take's 44-byte WAV header and builds an 8-bit mono WAV in
   * wavData plus a level trace in waveform. If not cancelled, it then creates and starts
   * playbackPlayer from wavData.
   */
  public final void run()
  {
    progress = 0;
    // The sample rate is read little-endian from bytes 24 and 25 only. Block align (byte 32) and
    // bits per sample (byte 34) are read as single bytes.
    int sampleRate = ( audioData[24] & 0xff ) | ( audioData[25] & 0xff ) << 8;
    byte blockAlign = audioData[32];
    byte bytesPerSample = (byte)( audioData[34] / 8 );
    // Counts the frames after the header; for example, 88,044 bytes at a block align of 2 give
    // 44,000 frames.
    sampleCount = ( audioData.length  - 44 ) / blockAlign;
    // waveform keeps one level per tenth of a second, e.g. one per 800 frames at 8000 Hz.
    int waveSkip = sampleRate / 10;
    
    try
    {
      int dataSize = sampleCount;
      // One output byte per input frame after a copied header, which the following lines patch to
      // describe 8-bit mono.
      wavData = new byte[44 + dataSize];
      waveform = new byte[ sampleCount / waveSkip ];
      System.arraycopy( audioData, 0, wavData, 0, 44 );
      
      // WAV file chunk size (4 bytes at 4)
      dataSize += 44 - 8;
      // The RIFF chunk size is the file length minus 8. Only the low three bytes are written, and
      // the fourth is set to 0.
      wavData[4] = (byte)dataSize;
      wavData[5] = (byte)( dataSize >> 8 );
      wavData[6] = (byte)( dataSize >> 16 );
      wavData[7] = 0;
      
      // number of channels (1 = mono), at 22
      wavData[22] = 1;

      // byte rate at 28 equals the sample rate for 8 bit mono
      System.arraycopy( audioData, 24, wavData, 28, 4 );

      // block align (16b) - at 32
      wavData[32] = 1;

      // 8 bits per sample (at 34/16b)
      wavData[34] = 8;

      // data chunk size at 40 (32b)
      wavData[40] = (byte)( sampleCount );
      wavData[41] = (byte)( sampleCount >> 8 );
      wavData[42] = (byte)( sampleCount >> 16 );
      wavData[43] = 0;
      
      // Points at the most significant byte of the first frame's first sample, because WAV samples
      // are little-endian. Read as a signed byte it gives the top 8 bits of the sample; for 16-bit
      // audio it is offset 45.
      int highByte = 44 + bytesPerSample - 1;
      // The echo delay in frames is reverb/500 seconds; reverb 10 at 8000 Hz gives 160 frames, or
      // 20 ms.
      int reverbOffset;
      
      if( reverb != 0 )
         reverbOffset = reverb * sampleRate / 500;
      else
        reverbOffset = 0;
      
      int wavVal = 0;
      
      
      // calculate a sine wave lookup table
      int waveLength = sampleRate / frequency / 50;
      // The table covers one sine period, so the modulation runs at sampleRate divided by its
      // length. For example, 8000 Hz and frequency 30 give 5 entries, a 1600 Hz sine.
      int[] waveLookup = new int[ waveLength ];
      
      for( int i = 0; i < waveLookup.length; i ++ )
        waveLookup[i] = (int)( 32 * 
          Math.sin( 2 * Math.PI * i / waveLookup.length ) );

      // modulate the samples (plus echo) with the sine wave
      while( progress < sampleCount && processing )
      {
        // offset for waveform representation
        if( progress % waveSkip == 0 && 
            progress / waveSkip < waveform.length ) 
          waveform[ progress / waveSkip ] = (byte)Math.min( 127, wavVal );

        // data
        int dat = audioData[ highByte + blockAlign * progress ];
        
        // The echo adds the sample reverbOffset frames back, so the sum can exceed one byte's
        // range before the clip.
        if( reverbOffset != 0 && progress > reverbOffset )
          dat += audioData[ highByte + blockAlign * ( progress - reverbOffset ) ];
        // The table holds -32..32, so multiplying and dividing by 32 scales each sample by the
        // sine. wavVal then keeps a running level in which each new sample weighs one tenth.
        dat = dat * waveLookup[ progress % waveLookup.length ] / 32;
        
        // add to wav, clipped to the 8-bit range
        wavData[44 + progress] = (byte)Math.max( 0, Math.min( 255, 128 + dat ) );

        // running average of the level
        wavVal = ( ( 9 * wavVal + ( dat > 0? dat : -dat ) ) / 10 );
        
        // sleep
        Thread.yield();
        
        // next
        progress++;
      }
    }
    catch (Exception e) 
    {
      // An exception in the loop is handled like Stop: the partial output is discarded below.
      processing = false;
    }
    
    if( processing ) 
    {
      while( progress < sampleCount )
        wavData[44 + progress ++] = 0; // pad with zeros
      
      try 
      {
        // The player is built from the in-memory WAV, and its listener is this canvas, so
        // END_OF_MEDIA returns the screen to idle.
        playbackPlayer = Manager.createPlayer( 
          new ByteArrayInputStream( wavData ), "audio/x-wav" );
        playbackPlayer.realize();
        playbackPlayer.addPlayerListener( this );
        playbackPlayer.prefetch();
        playbackPlayer.start();
        this.enterPlayingState();
      }
      catch( Exception e )
      {
        new ErrorAlert( "error", "could not play" );
      }
    }
    else
    {
      // After a cancel, no partial WAV or waveform remains for Save or for the mouth animation.
      wavData = null;
      waveform = null;
      resetToIdle();
    }
      
    // Cleared last, so RepaintTask keeps the processing eye sweep until run has finished.
    processingThread = null;
  }
  
  // start sound capture
  public final void startCapture()
  {
    // set state to IDLE
    resetToIdle();

    // One RepaintTask per canvas; its constructor starts the timer.
    if( repaintTask == null ) 
      repaintTask = new RepaintTask( this );

    // start the capture player
    try
    {
      capturePlayer.start();
    }
    catch( MediaException me )
    {
      new ErrorAlert( "error", "could not start sound capture" );
    }
  }

  // stop sound capture
  public final void stopCapture()
  {
    try 
    {
      // stop processing thread
      if( processingThread != null ) 
      {
        // Asks run to stop and waits for it before the players are stopped.
        processing = false;
        processingThread.join();
      }
      // stop playing
      if( playbackPlayer != null )
        playbackPlayer.stop();
      // stop record
      recordControl.stopRecord();
      //stop the microphone
      capturePlayer.stop();
    }
    catch( MediaException e ) 
    {
      new ErrorAlert("error", "media exception while stopping sound capture");
    }
    catch( InterruptedException e ) {
      // ignore
    }
    
    // Stops the timer; a later startCapture would create a new task.
    repaintTask.stop();
    repaintTask = null;
  }

  /**
   * The static accessors below let RepaintTask read and change private fields. Each one is a plain
   * field access with no locking.
   */
  static Random getRandom( RecorderCanvas canvas ) 
  {
    return canvas.random;
  }

  static boolean setBlinking( RecorderCanvas canvas, boolean val ) 
  {
    return canvas.blinking = val;
  }

  static byte getState( RecorderCanvas canvas ) 
  {
    return canvas.state;
  }

  static int nextFrame( RecorderCanvas canvas ) 
  {
    // The pre-increment returns the new frame index, which paint uses to index waveform.
    return ++canvas.frame;
  }

  static void moveOffset( RecorderCanvas canvas, int x, int y ) 
  {
    canvas.setOffset( x, y );
  }

  static Thread getProcessingThread( RecorderCanvas canvas ) 
  {
    return canvas.processingThread;
  }

  static int getProgress( RecorderCanvas canvas ) 
  {
    return canvas.progress;
  }

  static int getSampleCount( RecorderCanvas canvas ) 
  {
    return canvas.sampleCount;
  }

  static byte getPanelTimer( RecorderCanvas canvas ) 
  {
    return canvas.panelTimer;
  }

  static byte nextPanelTimer( RecorderCanvas canvas ) 
  {
    return ++canvas.panelTimer;
  }
}
