package garmelix.forms;

import garmelix.net.Log;
import garmelix.net.protocol.Codes;
import garmelix.net.protocol.PacketWriter;

final class StartTask extends garmelix.common.Task
      {
      StartTask(Battle b)
            {
            }
      
      public final void onStart()
            {
            }
      
      public final void sendStartRequest()
            {
            // Sends the table code with two zero short arguments. The Battle passed in is not
            // kept.
            Log.connection.send(new PacketWriter(Codes.codes[39],(short)0,(short)0));
            }
      }
