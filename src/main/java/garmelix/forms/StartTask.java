/*
 * A task whose execute sends one packet built from Codes.codes[39] and two zero shorts; the Battle
 * argument is unused and cancel does nothing.
 */
package garmelix.forms;

import garmelix.net.Log;
import garmelix.net.packets.Codes;
import garmelix.net.packets.PacketWriter;

final class StartTask extends garmelix.tasks.Task
      {
      StartTask(Battle battle)
            {
            }
      
      public final void cancel()
            {
            }
      
      public final void execute()
            {
            Log.connection.send(new PacketWriter(Codes.codes[39],(short)0,(short)0));
            }
      }
