/*
 * Drives the recorder MIDlet end to end in MicroEmulator's Headless mode, acting only as a user
 * would: through the current screen's commands, key codes and list choices. Each test calls start
 * first, which writes a generated WAV file as the microphone and launches the emulator. The tests
 * then check the screen, the canvas state and, by reflection, the canvas's private fields. Because
 * the MIDlet reacts on its own threads, helpers either poll with a ten-second limit (waitFor) or
 * queue a serial call and wait for it (settle). The @After method quits a MIDlet still running, so
 * the next start launches a fresh one.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Each job run as its user runs it, on the MIDlet in MicroEmulator's Headless mode. The microphone
 * hears half a second at 8000 Hz with every sample 0x7F00, so each processed sample is 128 plus 127
 * times the sine.
 */
public class RecorderTest
{
  /**
   * Each test gets a new root, holding both the emulator's home folder and the microphone file.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Used as user.home, so the emulator's file system root "c" lies at
   * home/.microemulator/filesystem/c.
   */
  private File home;
  /**
   * Set by start only when a microphone is given, and replaced when a test moves on to a new
   * recorder screen.
   */
  private RecorderCanvas recorder;

  private void start( boolean microphone, boolean fileConnection ) throws Exception
  {
    home = tmp.newFolder();
    File wav = new File( tmp.getRoot(), "take.wav" );
    if( microphone )
    {
      // The data is 8000 bytes: 4000 16-bit mono samples, which at 8000 Hz is half a second. The
      // byte rate is 8000 * 2 = 16000, and the block align is 2.
      ByteBuffer b = ByteBuffer.allocate( 44 + 8000 ).order( ByteOrder.LITTLE_ENDIAN );
      // The RIFF size counts everything after its own field: the 36 remaining header bytes plus
      // the data.
      b.put( "RIFF".getBytes() ).putInt( 36 + 8000 ).put( "WAVEfmt ".getBytes() ).putInt( 16 );
      b.putShort( (short)1 ).putShort( (short)1 ).putInt( 8000 ).putInt( 16000 );
      b.putShort( (short)2 ).putShort( (short)16 ).put( "data".getBytes() ).putInt( 8000 );
      // Every sample written is 0x7F00, stored little-endian.
      while( b.hasRemaining() )
        b.putShort( (short)0x7F00 );
      Files.write( wav.toPath(), b.array() );
    }
    // These must be set before Headless.main so that the emulator opens no window and puts its
    // file system under the temporary home.
    System.setProperty( "java.awt.headless", "true" );
    System.setProperty( "user.home", home.getPath() );
    System.setProperty( "microphone", wav.getPath() );
    // Cleared on each start so that a run without the FileSystem implementation does not keep the
    // value from an earlier start in the same JVM.
    System.clearProperty( "microedition.io.file.FileConnection.version" );
    // "--impl" adds MicroEmulator's file system for FileConnection. "main" names the MIDlet class,
    // which is loaded from the test class path.
    Headless.main( fileConnection
      ? new String[] { "--quiet", "--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem", "main" }
      : new String[] { "--quiet", "--appclassloader", "system", "main" } );
    // Without a microphone no recorder screen is awaited, since the MIDlet then shows an error
    // alert instead.
    if( microphone )
    {
      waitFor( "the recorder", () -> current() instanceof RecorderCanvas );
      recorder = (RecorderCanvas)current();
    }
  }

  @After public void exit()
  {
    // Tests that end the MIDlet themselves, by Exit or an error alert, leave nothing to quit.
    if( MIDletBridge.getCurrentMIDlet() instanceof main )
      main.quitApp();
  }

  @Test public void startShowsTheIdleRecorderAndSlidesThePanelInAndOut() throws Exception
  {
    start( true, true );
    assertEquals( RecorderCanvas.STATE_IDLE, state() );
    commands( "Record", "Exit" );
    // The panel timer passes 5 while the panel slides in, then rests at 50 once the panel has slid
    // out.
    waitFor( "the panel to slide in", () -> RecorderCanvas.getPanelTimer( recorder ) > 5 );
    waitFor( "the panel to slide out", () -> RecorderCanvas.getPanelTimer( recorder ) == 50 );
  }

  @Test public void recordShowsRecordingAndStopProcessesTheTake() throws Exception
  {
    start( true, true );
    command( "Record" );
    assertEquals( RecorderCanvas.STATE_RECORDING, state() );
    commands( "Stop", "Exit" );
    // Lets some sound be heard before Stop.
    Thread.sleep( 100 );
    command( "Stop" );
    // Stop leaves RECORDING at once. Save appears only after processing has produced the output.
    assertNotEquals( RecorderCanvas.STATE_RECORDING, state() );
    waitFor( "the processed take", () -> commands().contains( "Save" ) );
  }

  @Test public void processMakesAn8BitRobotVoiceAndPlaysIt() throws Exception
  {
    start( true, true );
    recordTake();
    // the first PROCESSING frame, drawn before the processing thread has counted the samples
    recorder.paint( Image.createImage( recorder.getWidth(), recorder.getHeight() ).getGraphics() );
    waitForState( RecorderCanvas.STATE_PLAYING );
    ByteBuffer wav = ByteBuffer.wrap( processed() ).order( ByteOrder.LITTLE_ENDIAN );
    // The 4000 16-bit samples become 4000 8-bit bytes. So the file is 44 + 4000 bytes, with 1
    // channel at offset 22, 8000 Hz at 24, 8 bits at 34 and the data size 4000 at 40.
    assertEquals( 44 + 4000, wav.capacity() );
    assertEquals( 36 + 4000, wav.getInt( 4 ) );
    assertEquals( 1, wav.getShort( 22 ) );
    assertEquals( 8000, wav.getInt( 24 ) );
    assertEquals( 8, wav.getShort( 34 ) );
    assertEquals( 4000, wav.getInt( 40 ) );
    // FREQ. 30 at 8000 Hz: a sine of 5 samples
    assertArrayEquals( new int[] { 128, 247, 199, 57, 9, 128 }, samples( 0, 6 ) );

    idleAfterPlaying();
    // Ten presses raise FREQ. from 30 to 40. Down then selects RVRB., and one Right sets it to 1.
    keys( Canvas.RIGHT, 10 );
    keys( Canvas.DOWN, 1 );
    keys( Canvas.RIGHT, 1 );
    command( "Process" );
    waitForState( RecorderCanvas.STATE_PLAYING );
    // FREQ. 40: a sine of 4 samples; RVRB. 1: an echo 16 samples later doubles the high byte, which
    // clips, and the mouth opens no further than the loudest level
    assertArrayEquals( new int[] { 128, 255, 128, 1 }, samples( 0, 4 ) );
    assertArrayEquals( new int[] { 128, 255, 128, 0 }, samples( 20, 4 ) );
    // A level below zero would mean the mouth opened beyond the loudest level.
    for( byte level : (byte[])field( "waveform" ) )
      assertTrue( level >= 0 );
  }

  @Test public void playbackEndsInIdleAndPlayStartsItAgainWhileStopRewinds() throws Exception
  {
    start( true, true );
    recordTake();
    waitForState( RecorderCanvas.STATE_PLAYING );
    commands( "Stop", "Exit" );
    idleAfterPlaying();

    command( "Play" );
    assertEquals( RecorderCanvas.STATE_PLAYING, state() );
    // Stops after 400 of the 500 ms have played.
    Thread.sleep( 400 );
    command( "Stop" );
    assertEquals( RecorderCanvas.STATE_IDLE, state() );
    // rewound: the half second plays whole again, not only its last 100 ms
    command( "Play" );
    // Still playing 300 ms after Play shows the sound restarted from its beginning. Resuming at
    // 400 ms would have ended it after about 100 ms.
    Thread.sleep( 300 );
    assertEquals( RecorderCanvas.STATE_PLAYING, state() );
    idleAfterPlaying();
  }

  @Test public void arrowsTuneFreqAndRvrbWithinTheirLimits() throws Exception
  {
    start( true, true );
    // Waits until the panel has nearly slid out, so that the Right press catches it partway.
    waitFor( "the panel to slide out", () -> RecorderCanvas.getPanelTimer( recorder ) > 42 );
    keys( Canvas.RIGHT, 1 );
    int panel = RecorderCanvas.getPanelTimer( recorder );
    assertTrue( "the panel slides in again from where it was: " + panel, panel >= 2 && panel <= 8 );
    // Together with the first press, that is 15 steps from 30, which passes the upper limit of 40.
    keys( Canvas.RIGHT, 14 );
    assertEquals( 40, field( "frequency" ) );
    // Forty steps down from 40 pass the lower limit of 5.
    keys( Canvas.LEFT, 40 );
    assertEquals( 5, field( "frequency" ) );

    keys( Canvas.DOWN, 1 );
    assertEquals( 1, field( "selectedControl" ) );
    // Twenty-five steps pass RVRB.'s upper limit of 20. The 25 steps back reach 0 and leave FREQ.
    // untouched.
    keys( Canvas.RIGHT, 25 );
    assertEquals( 20, field( "reverb" ) );
    keys( Canvas.LEFT, 25 );
    assertEquals( 0, field( "reverb" ) );
    assertEquals( 5, field( "frequency" ) );

    // Up and Down do not repeat, and either one goes from one control to the other
    keys( Canvas.UP, 3 );
    // One press and two repeats move the selection once, from control 1 to control 0.
    assertEquals( 0, field( "selectedControl" ) );
    keys( Canvas.UP, 1 );
    assertEquals( 1, field( "selectedControl" ) );
  }

  @Test public void saveWritesTheProcessedSoundIntoTheChosenFolder() throws Exception
  {
    start( true, true );
    File c = new File( home, ".microemulator/filesystem/c" );
    // Makes the folder c/music and a second root "e". The file notes.txt must not be listed, as
    // the expected items show.
    assertTrue( new File( c, "music" ).mkdirs() && new File( c, "../e" ).mkdirs() );
    Files.write( new File( c, "notes.txt" ).toPath(), new byte[0] );
    recordTake();
    waitForState( RecorderCanvas.STATE_PLAYING );
    byte wav[] = processed();
    idleAfterPlaying();

    ExportList list = exportList();
    assertEquals( "Export sound", list.getTitle() );
    // Roots are compared as sets, because their order is not asserted. The items inside c are
    // compared in order.
    List<String> roots = Arrays.asList( "c/", "e/" ), cItems = Arrays.asList( "..", "SAVE HERE", "music/" );
    assertEquals( new HashSet<>( roots ), new HashSet<>( items( list ) ) );
    choose( list, "c/" );
    assertEquals( cItems, items( list ) );
    choose( list, "music/" );
    assertEquals( Arrays.asList( "..", "SAVE HERE" ), items( list ) );
    choose( list, ".." );
    assertEquals( cItems, items( list ) );
    choose( list, ".." );
    assertEquals( new HashSet<>( roots ), new HashSet<>( items( list ) ) );

    choose( list, "c/" );
    // Each new file is found by comparing against the names already saved, so two saves must
    // create two different names.
    Set<String> saved = new HashSet<>( Arrays.asList( c.list() ) );
    for( int i = 0; i < 2; i ++ )
    {
      choose( list, "SAVE HERE" );
      waitFor( "the saved alert", () -> current() instanceof Alert );
      Set<String> added = new HashSet<>( Arrays.asList( c.list() ) );
      added.removeAll( saved );
      assertEquals( 1, added.size() );
      String name = added.iterator().next();
      assertEquals( "saved to " + name, ( (Alert)current() ).getString() );
      assertArrayEquals( wav, Files.readAllBytes( new File( c, name ).toPath() ) );
      saved.add( name );
      // Dismissing the alert returns to the list.
      display().commandAction( Alert.DISMISS_COMMAND, current() );
      waitFor( "the list again", () -> current() == list );
    }

    command( "Back" );
    // Back replaces the screen with a new recorder canvas, not the earlier one.
    waitFor( "a new recorder", () -> current() instanceof RecorderCanvas && current() != recorder );
    recorder = (RecorderCanvas)current();
    commands( "Record", "Exit" );
  }

  @Test public void pauseStopsCaptureStartResumesItAndExitEndsTheMidlet() throws Exception
  {
    start( true, true );
    command( "Record" );
    // Kept so it can be checked that the task stops ticking once the MIDlet is paused.
    TimerTask paused = (TimerTask)field( "repaintTask" );
    MIDletBridge.getMIDletAccess().pauseApp();
    assertEquals( RecorderCanvas.STATE_IDLE, state() );
    commands( "Record", "Exit" );
    assertStopped( paused );

    MIDletBridge.getMIDletAccess().startApp();
    // startApp resumes capture with a new repaint task, which must tick again.
    TimerTask animation = (TimerTask)field( "repaintTask" );
    long tick = animation.scheduledExecutionTime();
    waitFor( "the animation", () -> animation.scheduledExecutionTime() > tick );
    command( "Record" );
    assertEquals( RecorderCanvas.STATE_RECORDING, state() );

    command( "Exit" );
    // Exit ends the MIDlet and stops the animation task.
    assertFalse( MIDletBridge.getCurrentMIDlet() instanceof main );
    assertStopped( animation );
  }

  @Test public void destroyingAPausedMidletStopsItsCaptureOnlyOnce() throws Exception
  {
    start( true, true );
    MIDletBridge.getMIDletAccess().pauseApp();
    // Has no assertions: it passes if neither call throws, with the guard in main keeping the
    // second stop from happening.
    MIDletBridge.getMIDletAccess().destroyApp( true );
  }

  @Test public void withoutAMicrophoneAnErrorAlertEndsTheMidlet() throws Exception
  {
    // No take.wav is written, so the Microphone constructor throws.
    start( false, true );
    waitFor( "the error alert", () -> current() instanceof Alert );
    assertTrue( ( (Alert)current() ).getString().startsWith( "could not initialize sound capture" ) );
    display().commandAction( Alert.DISMISS_COMMAND, current() );
    assertFalse( MIDletBridge.getCurrentMIDlet() instanceof main );
  }

  @Test public void stopWhileProcessingDropsThePartialOutput() throws Exception
  {
    start( true, true );
    recordTake();
    waitForState( RecorderCanvas.STATE_PLAYING );
    idleAfterPlaying();
    command( "Process" );
    // Stop right after Process cancels the processing, so no processed sound is left.
    command( "Stop" );
    assertEquals( RecorderCanvas.STATE_IDLE, state() );
    waitFor( "the processing to end", () -> RecorderCanvas.getProcessingThread( recorder ) == null );
    assertNull( processed() );
    assertEquals( RecorderCanvas.STATE_IDLE, state() );
    // Save shows when the cancel came after the thread began the output, and then does nothing
    if( commands().contains( "Save" ) )
      command( "Save" );
    // Lets any Save command be handled before checking that the recorder is still shown.
    settle();
    assertSame( recorder, current() );
  }

  @Test public void exportWithoutFileConnectionSaysSoAndGoesBack() throws Exception
  {
    // Started without "--impl", so FileConnection is not available.
    start( true, false );
    recordTake();
    waitForState( RecorderCanvas.STATE_PLAYING );
    idleAfterPlaying();
    command( "Save" );
    waitFor( "the alert", () -> current() instanceof Alert );
    assertEquals( "File connection is not supported.", ( (Alert)current() ).getString() );
    display().commandAction( Alert.DISMISS_COMMAND, current() );
    waitFor( "the recorder", () -> current() == recorder );
  }

  @Test public void aFolderThatIsGoneShowsAnErrorAlertWhenListedOrSavedInto() throws Exception
  {
    // Two rounds, each with a fresh emulator, because dismissing the error alert ends the MIDlet.
    // In the listing round the folder vanishes before it is opened. In the other round it vanishes
    // after being entered, before SAVE HERE.
    for( boolean listing : new boolean[] { true, false } )
    {
      start( true, true );
      File music = new File( home, ".microemulator/filesystem/c/music" );
      assertTrue( music.mkdirs() );
      recordTake();
      waitForState( RecorderCanvas.STATE_PLAYING );
      idleAfterPlaying();
      ExportList list = exportList();
      choose( list, "c/" );
      if( !listing )
        choose( list, "music/" );
      assertTrue( music.delete() );
      choose( list, listing ? "music/" : "SAVE HERE" );
      waitFor( "the error alert", () -> current() instanceof Alert );
      assertEquals( "error", ( (Alert)current() ).getTitle() );
      display().commandAction( Alert.DISMISS_COMMAND, current() );
      assertFalse( MIDletBridge.getCurrentMIDlet() instanceof main );
    }
  }

  // the user's side of the phone

  private static DisplayAccess display()
  {
    // Reaches the display of the running MIDlet, so the helpers work only after start.
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  private static Displayable current()
  {
    return display().getCurrent();
  }

  private static List<String> commands()
  {
    List<String> labels = new ArrayList<>();
    // Labels come in the order the emulator holds the commands.
    for( Object ui : display().getCurrentUI().getCommandsUI().toArray() )
      labels.add( ( (CommandUI)ui ).getCommand().getLabel() );
    return labels;
  }

  /** Waits until the screen shows these commands. */
  private static void commands( String... labels ) throws InterruptedException
  {
    // Compared as sets, so order and duplicates are ignored.
    Set<String> expected = new HashSet<>( Arrays.asList( labels ) );
    waitFor( "the commands " + expected, () -> expected.equals( new HashSet<>( commands() ) ) );
  }

  /**
   * MicroEmulator's command menu is not thread-safe, so the screen's command changes from other
   * threads wait until the command has been handled.
   */
  private static void command( String label )
  {
    Vector<?> shown = display().getCurrentUI().getCommandsUI();
    // Iterates a copy, so changes to the command list during the loop do not disturb it.
    for( Object ui : shown.toArray() )
      if( ( (CommandUI)ui ).getCommand().getLabel().equals( label ) )
      {
        synchronized( shown )
        {
          display().commandAction( ( (CommandUI)ui ).getCommand(), current() );
        }
        return;
      }
    // The failure lists the labels on screen, to show what was there instead.
    fail( "no command " + label + " in " + commands() );
  }

  private static void keys( int gameAction, int times ) throws InterruptedException
  {
    // The key code is the canvas's own mapping for the game action. The first event is a press,
    // and the rest are repeats, as for a held key.
    int code = ( (Canvas)current() ).getKeyCode( gameAction );
    display().keyPressed( code );
    for( int i = 1; i < times; i ++ )
      display().keyRepeated( code );
    settle();
  }

  /** Waits until the events sent so far have been handled. */
  private static void settle() throws InterruptedException
  {
    CountDownLatch done = new CountDownLatch( 1 );
    // callSerially runs after the events queued before it, so the countdown means they have all
    // been handled.
    display().getDisplay().callSerially( done::countDown );
    assertTrue( done.await( 10, TimeUnit.SECONDS ) );
  }

  private static void waitFor( String what, BooleanSupplier condition ) throws InterruptedException
  {
    // Polls every 10 ms and fails after 10 seconds.
    for( long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep( 10 ) )
      if( System.currentTimeMillis() > end )
        fail( "timed out waiting for " + what );
  }

  private static void assertStopped( TimerTask animation ) throws InterruptedException
  {
    // The first sleep lets any tick already under way pass. After that, the last scheduled time
    // must stay the same for 300 ms.
    Thread.sleep( 150 );
    long tick = animation.scheduledExecutionTime();
    Thread.sleep( 300 );
    assertEquals( tick, animation.scheduledExecutionTime() );
  }

  private byte state()
  {
    return RecorderCanvas.getState( recorder );
  }

  private void waitForState( byte state ) throws InterruptedException
  {
    waitFor( "state " + state, () -> state() == state );
  }

  private static void idleAfterPlaying() throws InterruptedException
  {
    // These are the commands of the idle screen once a take exists.
    commands( "Record", "Exit", "Play", "Process", "Save" );
  }

  /** Records the whole half second that the microphone hears, then stops. */
  private void recordTake() throws Exception
  {
    command( "Record" );
    // 600 ms is more than the file's 500 ms, and the microphone stops at the file's end, so the
    // take holds the whole half second.
    Thread.sleep( 600 );
    command( "Stop" );
  }

  private Object field( String name ) throws ReflectiveOperationException
  {
    Field f = RecorderCanvas.class.getDeclaredField( name );
    f.setAccessible( true );
    Object value = f.get( recorder );
    // Byte fields are widened to Integer, so they compare equal to int literals in assertEquals.
    return value instanceof Byte ? (int)(Byte)value : value;
  }

  private byte[] processed() throws ReflectiveOperationException
  {
    return (byte[])field( "wavData" );
  }

  private int[] samples( int from, int count ) throws ReflectiveOperationException
  {
    int values[] = new int[count];
    for( int i = 0; i < count; i ++ )
      values[i] = processed()[44 + from + i] & 0xff;
    return values;
  }

  private ExportList exportList() throws InterruptedException
  {
    command( "Save" );
    waitFor( "the export list", () -> current() instanceof ExportList );
    return (ExportList)current();
  }

  private static List<String> items( ExportList list )
  {
    List<String> items = new ArrayList<>();
    for( int i = 0; i < list.size(); i ++ )
      items.add( list.getString( i ) );
    return items;
  }

  private static void choose( ExportList list, String item )
  {
    // Selects the item, then sends the list's select command as a press would.
    list.setSelectedIndex( items( list ).indexOf( item ), true );
    display().commandAction( ExportList.SELECT_COMMAND, list );
  }
}
