/*
 * Each test registers small receiver classes whose handlers carry an id annotation, dispatches a
 * result by that id (to one object, to a key, or to everyone), runs the main looper so any
 * delivery the dispatch posted happens, and then checks what each receiver recorded. Handlers only
 * store their arguments in fields, so a handler that never ran shows up as an empty list or a null
 * array.
 */
package live.eyo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.drararia.custom_library.callback.CallbackMethod;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import cn.zalvatra.gamesdk.callback.CallbackMethad;
import live.game.CallbackBus;
import live.game.CallbackDispatcher;

/** The rules by which CallbackDispatcher (and the SDK's CallbackBus) hands results to receivers. */
public class CallbackDispatchTest extends AppTestBase {

    /**
     * Its handler is private, so a delivery here shows that dispatch finds non-public annotated
     * methods.
     */
    static class Receiver {
        final List<Object> got = new ArrayList<>();

        @CallbackMethod(id = "loaded")
        private void onLoaded(String value) {
            got.add(value);
        }
    }

    /**
     * Declares no handler of its own; anything it receives can only come through the handler it
     * inherits from Receiver.
     */
    static class SubReceiver extends Receiver {
    }

    /**
     * Its one handler takes Object..., the fallback for arguments that match no fixed parameter
     * list.
     */
    static class AnyArgs {
        Object[] got;

        @CallbackMethod(id = "error")
        private void onError(Object... params) {
            got = params;
        }
    }

    /**
     * Marked with the SDK's CallbackMethad annotation rather than CallbackMethod, so only
     * CallbackBus should see it as a handler.
     */
    static class SdkReceiver {
        final List<Object> got = new ArrayList<>();

        @CallbackMethad(id = "loaded")
        private void onLoaded(String value) {
            got.add(value);
        }
    }

    private final CallbackDispatcher dispatcher = CallbackDispatcher.getInstance();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aTargetedResultReachesOnlyItsTargetByIdentityOrByKey() {
        Receiver a = new Receiver();
        Receiver b = new Receiver();
        Receiver keyed = new Receiver();
        dispatcher.register(a);
        dispatcher.register(b);
        dispatcher.registerKeyed("keyed", keyed);

        // The second argument picks the target: the receiver object itself here, or in the next
        // call the key it was registered under.
        dispatcher.invokeCallbacks("loaded", a, true, "to a");
        dispatcher.invokeCallbacks("loaded", "keyed", true, "to key");
        idle();

        assertEquals(List.of("to a"), a.got);
        assertEquals(List.of(), b.got);
        assertEquals(List.of("to key"), keyed.got);
    }

    @Test
    public void aBroadcastReachesEveryReceiverWhateverTheCaseOfTheIdAndInTheDirectSuperclass() {
        Receiver a = new Receiver();
        SubReceiver sub = new SubReceiver();
        dispatcher.register(a);
        dispatcher.registerKeyed("sub", sub);

        // The id is upper-case while the handler's is "loaded", so this delivery shows that ids
        // match regardless of case.
        dispatcher.invokeCallbacks("LOADED", true, "all");
        idle();

        assertEquals(List.of("all"), a.got);
        assertEquals(List.of("all"), sub.got);
    }

    @Test
    public void argumentsThatFitNoParameterListReachAnObjectVarargsHandlerAsOneArray() {
        AnyArgs receiver = new AnyArgs();
        dispatcher.register(receiver);

        // An Integer and a String together fit no single-String handler, so both arrive in one
        // array: {500, "server error"}.
        dispatcher.invokeCallbacks("error", receiver, true, 500, "server error");
        idle();

        assertArrayEquals(new Object[]{500, "server error"}, receiver.got);
    }

    @Test
    public void theSdkBusKeepsItsOwnReceiversAndMarker() {
        Receiver app = new Receiver();
        SdkReceiver sdk = new SdkReceiver();
        dispatcher.register(app);
        CallbackBus.getInstance().register("sdk", sdk);

        // Each side dispatches once, so each receiver getting exactly one value shows that neither
        // channel reaches the other's receivers.
        CallbackBus.getInstance().invokeCallback("loaded", true, "from sdk");
        dispatcher.invokeCallbacks("loaded", true, "from app");
        idle();

        assertEquals(List.of("from app"), app.got);
        assertEquals(List.of("from sdk"), sdk.got);
    }
}
