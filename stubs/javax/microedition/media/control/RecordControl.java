/*
 * Stand-in for JSR-135's javax.microedition.media.control.RecordControl, which MicroEmulator lacks:
 * the members that the recorder calls.
 */
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;

public interface RecordControl extends Control
{
  /** The container of what commit writes, such as "audio/x-wav". */
  String getContentType();

  /** Where the next commit writes the take. */
  void setRecordStream( OutputStream stream );

  /** Starts a take and sends RECORD_STARTED. */
  void startRecord();

  /** Ends a take without writing it, and sends RECORD_STOPPED. */
  void stopRecord();

  /** Ends the take, writes it to the record stream, and sends RECORD_STOPPED. */
  void commit() throws IOException;
}
