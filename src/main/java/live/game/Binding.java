/*
 * One end of a Messenger link: its Messenger, plus bind and unbind.
 */
package live.game;

import android.content.Context;
import android.os.Messenger;

public interface Binding {
      Messenger getMessenger();
      void bind(Context context);
      void unbind(Context context);
}
